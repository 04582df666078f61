/*
 * Holds one editing job for an input video or image: its input file, metadata, cut sections, job
 * parts (filters, speed, noise, animation), output settings, analysis and additional data,
 * thumbnails and extracted audio. Edits reach changed(), which does nothing until initFinished is
 * set. After that it can drop the filtered thumbnail, saves through the persistor when persistence
 * is enabled, refreshes metaProps and notifies the data-changed observers. The filtered thumbnail
 * is built lazily from the plain thumbnail by running the job's preview pipeline, and effect
 * previews are cached per effect name until setThumbnail replaces the source image. Audio
 * extraction runs in the background and reports through the got-audio observers.
 */
package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.op.opencv.CvContextOwner;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.MetaInfo;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.processor.ffmpeg.AudioExtractor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class Job extends CvContextOwner {
  /**
   * The observer lists are synchronized lists, so adding and removing from other threads does not
   * corrupt them; how each trigger method iterates is decided in that method.
   */
  public final List<Delegs.VoidObserver> observersDataReset = Collections.synchronizedList(new ArrayList<>());
  public final List<Delegs.VoidObserver> observersDataChanged = Collections.synchronizedList(new ArrayList<>());
  private final List<Delegs.VoidObserver> obsThumbnailReset = Collections.synchronizedList(new ArrayList<>());
  public final List<Delegs.VoidObserver> observersGotAudioFile = Collections.synchronizedList(new ArrayList<>());
  /**
   * One listener shared by the job's properties, such as isInterlaced, so any property edit counts
   * as a job change without resetting the filtered thumbnail.
   */
  protected final NpPropertyListener jobChange = new NpPropertyListener() {
    @Override
    public void invoke(NpProperty source, Object newVal) {
      Job.this.changed(false);
    }
  };
  /**
   * Null for jobs built with the context-only constructor; changed() then never saves.
   */
  private final IJobPersistor jobPersist;
  protected InputFile inputFile = new InputFile(getContext());
  /**
   * Together with the input file name this forms the job's identity in equals and hashCode.
   */
  private String additionalNamingInfo = "";
  private JobAnalysisData analysisData = new JobAnalysisData(this);
  private final JobAdditionalData additionalData = new JobAdditionalData(this);
  private MetaInfo metaInfo = null;
  private Size originalSize = null;
  private File audioFile = null;
  /**
   * Set by the extraction callback even when no file was produced, so startExtractAudioFile
   * returns null from then on and never retries.
   */
  private boolean isAudioExtractionFinished = false;
  private final CutSections cutSections = new CutSections(this);
  JobParts jobParts = new JobParts(this, true, null);
  private final OutputSettings outputSettings = new OutputSettings(this);
  /**
   * Off by default; changed() saves only after setEnablePersistance(true).
   */
  private boolean enablePersistance = false;
  private NpPropertyBoolean isInterlaced = new NpPropertyBoolean(jobChange, false);
  private String extractedAudioStreamFile = null;
  /**
   * Derived from thumbnail; a null Mat here means it must be rebuilt on the next
   * getThumbnailFiltered().
   */
  private MatImagePair thumbnailFiltered = new MatImagePair(getContext());
  private MatImagePair thumbnail = new MatImagePair(getContext());
  public static final int THUMB_WIDTH = 200;
  /**
   * Global switch: when false, the filtered thumbnail is a plain copy of the thumbnail and the
   * filters are not run.
   */
  public static boolean THUMB_REFLECTS_FILTERS = true;
  VideoThumbnails videoThumbnails = new VideoThumbnails(this);
  private int playerCurrentFrame = 0;
  private final List<SavedJobData> savedData = new ArrayList<>();
  /**
   * Passed to the persistor on each save.
   */
  private boolean isUndoingOrRedoing = false;
  /**
   * Effect previews keyed by effect name, all derived from the current thumbnail; setThumbnail
   * releases and clears them.
   */
  private final HashMap<String, Mat> effectThumbs = new HashMap<>();
  /**
   * Guards the thumbnail-reset observer list together with the reset and rebuild of the filtered
   * thumbnail.
   */
  private final Object syncObjTnResetObserver = new Object();
  private final Object syncWriteData = new Object();
  /**
   * While false, changed() is a no-op, so edits during setup neither save nor notify observers.
   */
  private boolean initFinished = false;
  private String lastHistoryUseDate = "";
  private final List<String> encounteredErrors = Collections.synchronizedList(new ArrayList<>());
  public final JobMetaProperties metaProps = new JobMetaProperties(this);
  private boolean isAllowedImageToVideo = false;
  private final JobAdditionalProperties additionalProps = new JobAdditionalProperties(this);
  private boolean mustReadPiped = false;

  /**
   * Full job for a named input file with a persistor; the default InputFile from the field
   * initializer is replaced.
   */
  Job(IContext ctx, String fileName, IJobPersistor jp) {
    super(ctx);
    inputFile = new InputFile(getContext(), fileName);
    jobPersist = jp;
    addLwjglObserver();
  }

  /**
   * Job without a persistor and with the default input file, as used for dummies such as clone
   * targets.
   */
  Job(IContext ctx) {
    super(ctx);
    jobPersist = null;
  }

  /**
   * Duplicate messages are ignored, so each distinct error is listed once.
   */
  public void addError(String err) {
    if (!isError(err)) {
      encounteredErrors.add(err);
    }
  }

  private void addLwjglObserver() {
  }

  public void addObserverThumbnailReset(Delegs.VoidObserver vo) {
    synchronized (syncObjTnResetObserver) {
      obsThumbnailReset.add(vo);
    }
  }

  public void changed(boolean resetThumbnail) {
    changed(resetThumbnail, true);
  }

  /**
   * Order matters: the filtered thumbnail is dropped before saving and notifying, so observers
   * that read it get a rebuilt one. triggerChanged=false still saves and refreshes metaProps but
   * skips the data-changed observers.
   */
  public void changed(boolean resetThumbnail, boolean triggerChanged) {
    if (initFinished) {
      if (resetThumbnail) {
        resetThumbnailFiltered();
      }
      if (null != jobPersist && enablePersistance) {
        jobPersist.saveSettings(this, isUndoingOrRedoing);
      }
      metaProps.updateFromJob();
      if (triggerChanged) {
        triggerDataChanged();
      }
    }
  }

  /**
   * Serializes this job's settings to XML and creates a dummy job. It copies the input file,
   * naming info, interlaced property, analysis data, metadata and original size by reference, and
   * deep-copies the thumbnail Mats. Only then does it parse the XML into the clone, so parsing
   * sees the source's file and metadata. Persistence is off on the clone, so its changes never
   * save.
   */
  @Override
  public Object clone() {
    JobXml jx = new JobXml(getContext());

    String xml = jx.getXml(this);
    Job clone = JobFactory.getInstance(getContext()).getJobDummy();
    clone.inputFile = inputFile;
    clone.additionalNamingInfo = additionalNamingInfo;

    clone.enablePersistance = false;
    if (null != thumbnail && thumbnail.getMat() != null) {
      clone.thumbnail.setMat(cvt.clone(thumbnail.getMat()));
    }
    if (null != thumbnailFiltered && thumbnailFiltered.getMat() != null) {
      clone.thumbnailFiltered.setMat(cvt.clone(thumbnailFiltered.getMat()));
    }
    clone.isInterlaced = isInterlaced;
    clone.analysisData = analysisData;
    clone.metaInfo = metaInfo;
    clone.originalSize = originalSize;
    clone.setMeta(getMeta());

    jx.parseXml(clone, xml, false);
    return clone;
  }

  /**
   * When filters are reflected, clones the thumbnail, wraps it for processing and renders a
   * preview bounded to THUMB_WIDTH in both dimensions, which becomes the filtered thumbnail. Any
   * exception falls back to an unfiltered copy, so a failing filter never leaves the filtered
   * thumbnail empty.
   */
  private void createFilteredThumbnail() {
    if (null == thumbnail) {
      return;
    }
    if (!THUMB_REFLECTS_FILTERS) {
      thumbnailFiltered.setMat(cvt.clone(thumbnail.getMat()));
    } else {
      Mat tn = null;
      try {
        tn = cvt.clone(getThumbnail().getMat());
        Image2Process i2p = new ImageReader().createI2p(this, tn);
        Preview p = new Preview();
        Mat preview = p.getPreview(this, i2p, THUMB_WIDTH, THUMB_WIDTH);
        // Only the preview is kept; the working image held by the processing wrapper is released.
        cvt.release(i2p.getMat());
        thumbnailFiltered.setMat(preview);
      } catch (Exception ex) {
        if (null != tn) {
          cvt.release(tn);
        }
        thumbnailFiltered.setMat(cvt.clone(thumbnail.getMat()));
      }
    }
  }

  /**
   * Two jobs on the same file are equal unless their additionalNamingInfo differs; hashCode hashes
   * the same two fields so hashed collections agree with equals.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof Job && inputFile.getFileName().equals(((Job) obj).getInputFile().getFileName()) && getAdditionalNamingInfo().equals(((Job) obj).getAdditionalNamingInfo());
  }

  @Override
  public int hashCode() {
    return Objects.hash(inputFile.getFileName(), getAdditionalNamingInfo());
  }

  public void finalizeXmlParsing() {
    outputSettings.finalizeXmlParsing();
  }

  void forceOriginalSize(Size originalSize) {
    this.originalSize = originalSize;
  }

  public JobAdditionalData getAdditionalData() {
    return additionalData;
  }

  public String getAdditionalNamingInfo() {
    return additionalNamingInfo;
  }

  public JobAdditionalProperties getAdditionalProps() {
    return additionalProps;
  }

  public JobAnalysisData getAnalysisData() {
    return analysisData;
  }

  public File getAudioFile() {
    return audioFile;
  }

  public CutSections getCutSections() {
    return cutSections;
  }

  /**
   * Images report the animation duration when an available, enabled animate part exists, for
   * example 2.5 s gives 2500, and 0 otherwise. For videos the full duration is divided by the
   * speed factor when requested, so 60000 ms at speed 2.0 gives 30000. With
   * inActiveCutSectionsOnly the cut sections compute it instead.
   */
  public long getDurationMs(boolean inActiveCutSectionsOnly, boolean reflectSpeedChange) {
    if (inputFile.isImage()) {
      JobPartAnimate jpa = getJobParts().getAnimate();
      if (null != jpa && jpa.isAvailable() && jpa.isEnabled()) {
        return (long) (jpa.getDurationSec() * 1000);
      }
      return 0;
    }
    if (!inActiveCutSectionsOnly) {
      long duration = getVideoInfo().getDuration();
      if (reflectSpeedChange && jobParts.getSpeed().isEnabled()) {
        duration = (long) (duration / jobParts.getSpeed().getSpeed());
      }
      return duration;
    } else {
      return cutSections.getDurationMs(reflectSpeedChange, outputSettings.getImageOutputAsVideoDurationS());
    }
  }

  public String getExtractedAudioStreamFile() {
    return extractedAudioStreamFile;
  }

  public List<FilterBase> getFilters(boolean forPreview) {
    return getFilters(forPreview, null);
  }

  /**
   * Any failure is printed and yields an empty list, so callers then apply no filters instead of
   * failing.
   */
  public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
    try {
      return jobParts.getFilters(forPreview, outSize);
    } catch (Exception ex) {
      ex.printStackTrace();
      return new ArrayList<>();
    }
  }

  /**
   * Falls back to 1.0 on any failure, such as missing metadata, metadata that is not a VideoInfo,
   * or a missing video stream.
   */
  public double getFps() {
    try {
      return ((VideoInfo) metaInfo).getVideo().getFrameRate();
    } catch (Exception ex) {
      return 1.0;
    }
  }

  public int getFramesCount() {
    return getFramesCount(false);
  }

  /**
   * Images always count as one frame and videos without video info as zero. Otherwise the count is
   * floor(duration ms × fps / 1000), so 10000 ms at 29.97 fps gives floor(299.7) = 299.
   */
  public int getFramesCount(boolean inActiveCutSectionsOnly) {
    if (inputFile.isImage()) {
      return 1;
    }

    if (getVideoInfo() == null || getVideoInfo().getVideo() == null) {
      return 0;
    } else {
      if (!inActiveCutSectionsOnly) {
        long duration = getVideoInfo().getDuration();
        double fps = getVideoInfo().getVideo().getFrameRate();
        return (int) Math.floor(duration * fps / 1000.0);
      } else {
        return cutSections.getFramesCount();
      }
    }
  }

  public InputFile getInputFile() {
    return inputFile;
  }

  public JobParts getJobParts() {
    return jobParts;
  }

  public String getLastHistoryUseDate() {
    return lastHistoryUseDate;
  }

  public MetaInfo getMeta() {
    return metaInfo;
  }

  /**
   * Null means process at the original size. That happens when the output is at least as wide as
   * the source, when the job parts need at least the full source width, or on any exception such
   * as a missing size. Otherwise the width is scaled and the height kept in proportion: a
   * 3840×2160 source with optimum width 1280 gives 1280/3840×2160 = 720, so 1280×720.
   */
  public Size getOptimumProcessingSize() {
    try {
      Size s1 = getOriginalSize();
      Size s2 = getOutputSettings().getOutSize();
      if (s2.width >= s1.width) {
        return null;
      }
      int necessaryWidth = (int) Math.min(s1.width, getJobParts().getOptimumInputWidth());
      if (necessaryWidth >= s1.width) {
        return null;
      }
      int height = (int) (necessaryWidth / s1.width * s1.height);
      return new Size(necessaryWidth, height);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Width over height, for example 1920×1080 gives about 1.778; it is 1.0 while no original size
   * is known.
   */
  public double getOriginalAspectRatio() {
    if (null != originalSize) {
      return originalSize.width / originalSize.height;
    }
    return 1.0;
  }

  public Size getOriginalSize() {
    return originalSize;
  }

  public OutputSettings getOutputSettings() {
    return outputSettings;
  }

  public int getPlayerCurrentFrame() {
    return playerCurrentFrame;
  }

  public List<QueueProcessor> getQueueFilters() {
    return jobParts.getQueueFilters();
  }

  public List<SavedJobData> getSavedData() {
    return savedData;
  }

  public Object getSyncWriteData() {
    return syncWriteData;
  }

  public MatImagePair getThumbnail() {
    return thumbnail;
  }

  /**
   * Applies the named effect to a copy of the thumbnail once and caches the result. On failure it
   * logs, releases the copy unless it is already cached, and returns the plain thumbnail's Mat.
   * Either way the returned Mat is held by this job, in the cache or in the thumbnail.
   */
  public Mat getThumbnailEffect(String effectname) {
    Mat tnClone = null;
    try {
      if (null == effectThumbs.get(effectname)) {
        tnClone = cvt.clone(getThumbnail().getMat());
        EffectsLibrary el = new EffectsLibrary(getContext());
        el.getEffect(effectname).filter(tnClone, 1.0);
        effectThumbs.put(effectname, tnClone);
      }
      return effectThumbs.get(effectname);
    } catch (Exception ex) {
      log(ex);
      if (null != tnClone && !effectThumbs.containsValue(tnClone)) {
        cvt.release(tnClone);
      }
      return getThumbnail().getMat();
    }
  }

  /**
   * Builds the filtered thumbnail on demand when it has been reset.
   */
  public MatImagePair getThumbnailFiltered() {
    if (null == thumbnailFiltered.getMat()) {
      createFilteredThumbnail();
    }
    return thumbnailFiltered;
  }

  public VideoInfo getVideoInfo() {
    return (VideoInfo) getMeta();
  }

  public VideoThumbnails getVideoThumbnails() {
    return videoThumbnails;
  }

  /**
   * Images get no cut section; videos and other non-image input start with one section created
   * from this job.
   */
  void initCutSections() {
    //Video oder gif
    if (!inputFile.isImage()) {
      cutSections.add(new CutSection(this));
    }
  }

  protected void initNoiseMode() {
    jobParts.getNoise().setDenoiseDevice("cpu");
  }

  boolean isAllowedImageToVideo() {
    return isAllowedImageToVideo;
  }

  /**
   * Starts from the job-level speed part. With checkCutSections, any section that merges its own
   * job parts and has speed enabled also counts.
   */
  public boolean isChangeSpeed(boolean checkCutSections) {
    boolean change = jobParts.getSpeed().isEnabled();
    if (!checkCutSections) {
      return change;
    }
    for (CutSection cs : cutSections.getList()) {
      if (cs != null && cs.isMergeOwnJobPartsWithJob() && cs.getMergedJobParts().getSpeed().isEnabled()) {
        change = true;
      }
    }
    return change;
  }

  public boolean isError(String err) {
    return encounteredErrors.contains(err);
  }

  public boolean isInterlaced() {
    return isInterlaced.get();
  }

  public NpPropertyBoolean isInterlacedProperty() {
    return isInterlaced;
  }

  public boolean isMustReadPiped() {
    return mustReadPiped;
  }

  public boolean isVertical() {
    if (null == originalSize) {
      return false;
    }
    return originalSize.width < originalSize.height;
  }

  /**
   * True when the thumbnail or original size is missing or below 1 pixel in either dimension.
   */
  boolean isZeroSize() {
    return getThumbnail() == null || getThumbnail().getMat() == null || getThumbnail().getMat().height() < 1 || getThumbnail().getMat().width() < 1 || getOriginalSize() == null || getOriginalSize().height < 1 || getOriginalSize().width < 1;
  }

  /**
   * Under the reset lock, rebuilds the filtered thumbnail if it is empty, then tells the
   * thumbnail-reset observers.
   */
  void recalcFilteredThumbnail() {
    synchronized (syncObjTnResetObserver) {
      thumbnailFiltered = getThumbnailFiltered();
      triggerThumbnailFilteredReset();
    }
  }

  public void removeObserverThumbnailReset(Delegs.VoidObserver vo) {
    synchronized (syncObjTnResetObserver) {
      obsThumbnailReset.remove(vo);
    }
  }

  /**
   * Releases the filtered image and posts this job to the thumbnail updater, all under the reset
   * lock so the reset cannot interleave with recalcFilteredThumbnail.
   */
  private void resetThumbnailFiltered() {
    synchronized (syncObjTnResetObserver) {
      thumbnailFiltered.release();
      thumbnailFiltered.setMat(null);//recreated on next getThumbnailFiltered()
      JobThumbnailUpdater.getInstance(getContext()).post(this);
    }
  }

  void setAdditionalNamingInfo(String value) {
    additionalNamingInfo = value;
  }

  void setAllowedImageToVideo(boolean isAllowedImageToVideo) {
    this.isAllowedImageToVideo = isAllowedImageToVideo;
  }

  public void setEnablePersistance(boolean enabled) {
    enablePersistance = enabled;
  }

  public void setExtractedAudioStreamFile(String f) {
    extractedAudioStreamFile = f;
  }

  void setInitFinished(boolean initFinished) {
    this.initFinished = initFinished;
  }

  public void setInterlaced(boolean isInterlaced) {
    this.isInterlaced.set(isInterlaced);
  }

  public void setLastHistoryUseDate(String lastDate) {
    lastHistoryUseDate = lastDate;
  }

  public void setMeta(MetaInfo info) {
    metaInfo = info;
  }

  public void setMustReadPiped(boolean mrp) {
    mustReadPiped = mrp;
  }

  /**
   * Only the first non-null size sticks; later calls are ignored, and forceOriginalSize is the way
   * to overwrite it.
   */
  public void setOriginalSize(Size originalSize) {
    if (null == this.originalSize) {
      this.originalSize = originalSize;
    }
  }

  public void setPlayerCurrentFrame(int playerCurrentFrame) {
    this.playerCurrentFrame = playerCurrentFrame;
  }

  /**
   * Releases the old thumbnail, the filtered thumbnail and every cached effect preview before
   * installing fresh pairs, so every derived image is rebuilt from the new source. A null m leaves
   * the thumbnail empty.
   */
  public void setThumbnail(Mat m) {
    thumbnail.release();
    thumbnailFiltered.release();
    cvt.release(effectThumbs.values());
    thumbnail = new MatImagePair(getContext());
    if (m != null) {
      thumbnail.setMat(m);
    }
    thumbnailFiltered = new MatImagePair(getContext());
    effectThumbs.clear();
  }

  public void setUndoingOrRedoing(boolean isUndoingOrRedoing) {
    this.isUndoingOrRedoing = isUndoingOrRedoing;
  }

  /**
   * Returns null once an extraction has finished; otherwise starts a WAV extraction of the input's
   * read file and returns the extractor, with the callback attached before starting.
   */
  public AudioExtractor startExtractAudioFile() {
    if (isAudioExtractionFinished) {
      return null;
    }
    AudioExtractor ae = new AudioExtractor(getContext());
    ae.obsExtractFinished.add(new Delegs.StringObserver() {
      @Override
      public void invoke(String path) {
        isAudioExtractionFinished = true;
        // The audio file is set only when the reported path exists, so a failed extraction leaves
        // it null; observers are notified in both cases.
        audioFile = null;
        if (path != null) {
          File f = new File(path);
          if (f.exists()) {
            audioFile = f;
          }
        }
        triggerGotAudioFile();
      }
    });
    ae.startExtractAudioWav(getInputFile().getReadFileName());
    return ae;
  }

  /**
   * Iterates a copy, so observers may add or remove themselves during notification.
   */
  public void triggerDataChanged() {
    for (Delegs.VoidObserver obs : new ArrayList<>(observersDataChanged)) {
      obs.invoke();
    }
  }

  public void triggerDataReset() {
    for (Delegs.VoidObserver obs : observersDataReset) {
      obs.invoke();
    }
  }

  public void triggerGotAudioFile() {
    for (Delegs.VoidObserver obs : observersGotAudioFile) {
      obs.invoke();
    }
  }

  private void triggerThumbnailFilteredReset() {
    for (Delegs.VoidObserver obs : obsThumbnailReset) {
      obs.invoke();
    }
  }
}
