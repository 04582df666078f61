/*
 * Keeps a job's analysis results: per-frame camera-shake transforms, a histogram with its min/max,
 * and a frame-number-to-timestamp map. It converts them to and from a map persisted under the
 * S_DATA column. The whole-value setters each report a change to the job and mark the data dirty.
 */
package org.op.video.job;

import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.video.analyzer.MinMax;

public class JobAnalysisData extends PersistableJobData {
  /**
   * Keys of the persisted map; data stored under a different key reads back as null.
   */
  public static final String FRAME_TRANSFORMATION_CAMSHAKE = "framestranscamshake_v200_dev_0h";
  public static final String HISTOGRAM_MINMAX = "histogram_minmax";
  public static final String HISTOGRAM_HIST = "histogram_hist";
  public static final String FRAME_TIMESTAMPS = "frames_timestamps";

  private List<Trans2D> frameTransList = null;
  private long[] histogramHist = null;
  private MinMax histogramMinMax = null;

  private final Job job;

  private HashMap<Integer, Double> frameTimeStamps = null;

  public JobAnalysisData(Job j) {
    job = j;
  }

  @Override
  public String getDbColumn() {
    return "S_DATA";
  }

  public HashMap<Integer, Double> getFrameNumberMap() {
    return frameTimeStamps;
  }

  /**
   * Returns -1 when no timestamps exist or the frame has none.
   */
  public double getFrameNumberTimestamp(int frameNr) {
    if (null != frameTimeStamps && frameTimeStamps.containsKey(frameNr)) {
      return frameTimeStamps.get(frameNr);
    }
    return -1;
  }

  public List<Trans2D> getFrameTransList() {
    return frameTransList;
  }

  public long[] getHistogramHist() {
    return histogramHist;
  }

  public MinMax getHistogramMinMax() {
    return histogramMinMax;
  }

  @Override
  public HashMap<String, Object> getPersistableData() {
    HashMap<String, Object> map = new HashMap<>();
    map.put(FRAME_TRANSFORMATION_CAMSHAKE, frameTransList);
    map.put(HISTOGRAM_MINMAX, histogramMinMax);
    map.put(HISTOGRAM_HIST, histogramHist);
    map.put(FRAME_TIMESTAMPS, frameTimeStamps);
    return map;
  }

  /**
   * Creates the map on first use. Unlike the other setters, it neither reports a change to the job
   * nor marks the data dirty.
   */
  public void setFrameNumberTimestamp(int frameNr, double timestampSec) {
    if (frameTimeStamps == null) {
      frameTimeStamps = new HashMap<>();
    }
    frameTimeStamps.put(frameNr, timestampSec);
  }

  public void setFrameNumberTimestamps(HashMap<Integer, Double> hashMap) {
    frameTimeStamps = hashMap;
    job.changed(false);
    setDirty(true);
  }

  /**
   * Gives each transform the job's context before storing; a null list is accepted and stays null.
   */
  public void setFrameTransList(List<Trans2D> frameTransList) {
    this.frameTransList = frameTransList;
    if (null != this.frameTransList) {
      for (Trans2D t2d : this.frameTransList) {
        t2d.setContext(job.getContext());
      }
    }
    job.changed(false);
    setDirty(true);
  }

  public void setHistogramHist(long[] histogramHist) {
    this.histogramHist = histogramHist;
    job.changed(false);
    setDirty(true);
  }

  public void setHistogramMinMax(MinMax mm) {
    histogramMinMax = mm;
    job.changed(false);
    setDirty(true);
  }

  /**
   * Values are applied in order, and each setter reports its own job change. If any cast fails,
   * all four fields are reset to null, including ones already set from this map.
   */
  @Override
  public void setPersistedData(HashMap<String, Object> map) {
    try {
      setFrameTransList((List<Trans2D>) map.get(FRAME_TRANSFORMATION_CAMSHAKE));
      setHistogramMinMax((MinMax) map.get(HISTOGRAM_MINMAX));
      setHistogramHist((long[]) map.get(HISTOGRAM_HIST));
      setFrameNumberTimestamps((HashMap<Integer, Double>) map.get(FRAME_TIMESTAMPS));
    } catch (Exception ex) {
      setFrameTransList(null);
      setHistogramMinMax(null);
      setHistogramHist(null);
      setFrameNumberTimestamps(null);
    }
  }
}
