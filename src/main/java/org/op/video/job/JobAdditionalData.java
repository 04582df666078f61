/*
 * Stores extra per-job data, an overlay mask and a list of project file names, and converts it to
 * and from a map persisted under the S_DATA_ADDITIONAL column. Every setter ends in setChanged,
 * which reports a change to the owning job without a thumbnail reset and marks the data dirty, and
 * that in turn notifies obsDataChanged.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.misc.ArrayTools;
import org.op.tools.observers.Delegs;

public class JobAdditionalData extends PersistableJobData {

  public static final String PROJECT_FILES = "projectfiles";
  public static final String MASKEDOVERLAY_MASK = "maskedoverlay_mask_v2";

  /**
   * Only the overlay masks are compared; project files do not affect equality. Two nulls are equal
   * and a single null is not.
   */
  public static boolean equals(JobAdditionalData d1, JobAdditionalData d2) {
      if (null == d1 && null == d2) {
          return true;
      }
      if (null == d1 && null != d2 || (null != d1 && null == d2)) {
          return false;
      }

      float[] mask1 = d1.getOverlayMask();
      float[] mask2 = d2.getOverlayMask();
      return ArrayTools.equals(mask1, mask2);
  }
  private final Job job;
  private float[] overlayMask = null;
  private List<String> projectFiles = new ArrayList<>();
  public final List<Delegs.VoidObserver> obsDataChanged = new ArrayList<>();

  public JobAdditionalData(Job j) {
    job = j;
  }

  /**
   * A null list adds nothing but still reports a change and marks the data dirty.
   */
  public void addProjectFiles(List<String> files, boolean triggerChanged) {
    if (null != files) {
      projectFiles.addAll(files);
    }
    setChanged(triggerChanged);
  }

  /**
   * The mask is copied only when the source has one, so a null source mask keeps the current mask.
   * Project files are replaced, and the job saves without notifying data-changed observers.
   */
  @Override
  public void copyFrom(PersistableJobData pjd) {
    long t = System.currentTimeMillis();
    JobAdditionalData jad = (JobAdditionalData) pjd;
    if (null != jad.getOverlayMask()) {
        setOverlayMask(jad.getOverlayMask(), false);
    }
    setProjectFiles(jad.getProjectFiles(), false);
    t = System.currentTimeMillis() - t;
  }

  @Override
  public String getDbColumn() {
    return "S_DATA_ADDITIONAL";
  }

  public float[] getOverlayMask() {
    return overlayMask;
  }

  @Override
  public HashMap<String, Object> getPersistableData() {
    HashMap<String, Object> map = new HashMap<>();

    map.put(MASKEDOVERLAY_MASK, overlayMask);
    map.put(PROJECT_FILES, projectFiles);

    return map;
  }

  public List<String> getProjectFiles() {
    return projectFiles;
  }

  private void notifyObservers() {
    for (Delegs.VoidObserver obs : obsDataChanged) {
      if (null != obs) {
        obs.invoke();
      }
    }
  }

  /**
   * Runs even without a job, so dirty marking and observer notification do not depend on the
   * owner.
   */
  private void setChanged(boolean triggerChanged) {
      if (null != job) {
          job.changed(false, triggerChanged);
      }
      setDirty(true);
  }

  @Override
  public synchronized void setDirty(boolean b) {
    super.setDirty(b);
    if (b) {
      notifyObservers();
    }
  }

  /**
   * A null mask takes effect only while no mask is set, and in that case it still reports a
   * change.
   */
  public void setOverlayMask(float[] mask, boolean triggerChanged) {
      if (null == mask && null != overlayMask) {
          return;//an existing mask is kept when null is passed
      }
      overlayMask = mask;
      setChanged(triggerChanged);
  }

  /**
   * A value of the wrong type makes its cast fail and falls back to null. For the mask that keeps
   * any existing mask; for the project files it empties the list.
   */
  @Override
  public void setPersistedData(HashMap<String, Object> map) {
    try {
      setOverlayMask((float[]) map.get(MASKEDOVERLAY_MASK), true);
    } catch (Exception ex) {
      setOverlayMask(null, true);
    }

    try {
      setProjectFiles((List<String>) map.get(PROJECT_FILES), true);
    } catch (Exception ex) {
      setProjectFiles(null, true);
    }
  }

  /**
   * Copies the input before clearing, so passing this object's own list, for example
   * setProjectFiles(getProjectFiles(), …), keeps its entries instead of wiping them. File
   * collection jobs then refresh their mosaic thumbnail.
   */
  public void setProjectFiles(List<String> files, boolean triggerChanged) {
    List<String> newFiles = null == files ? null : new ArrayList<>(files);
    projectFiles.clear();
    addProjectFiles(newFiles, triggerChanged);
    if (job instanceof FileCollectionJob) {
        ((FileCollectionJob) job).updateMosaicThumbnail();
    }
  }
}
