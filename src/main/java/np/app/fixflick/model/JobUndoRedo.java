/*
 * Records one undo/redo step for a Job as snapshots of its settings before and after a change. The
 * constructor parses each SavedJobData's XML and additional data into a separate dummy job. undo
 * and redo turn the matching snapshot back into XML and parse it into the live job. They set the
 * job's undoing/redoing flag first and clear it in finally. A null before snapshot makes undo
 * reset the job to defaults with a single cut section.
 */
package np.app.fixflick.model;

import org.op.tools.app.undo.UndoRedoStep;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobUndoRedo implements UndoRedoStep {
  private final Job job;
  private final Job jobBefore;
  private final Job jobAfter;
  /**
   * True when there is no before snapshot, or when SavedJobData.equals finds a difference between
   * before and after.
   */
  private boolean isDataDifferent;

  public JobUndoRedo(Job j, SavedJobData before, SavedJobData after) {
    this.job = j;
    JobXml jx = new JobXml(j.getContext());
    if (before != null) {
      this.jobBefore = getCopy(j);
      jx.parseXml(this.jobBefore, before.getXml(), false);
      if (before.getData() != null)
        this.jobBefore.getAdditionalData().setPersistedData(before.getData().getPersistableData());
    } else {
      this.jobBefore = null;
    }
    this.jobAfter = getCopy(j);
    // after is required; a null after throws NullPointerException here, while before may be null.
    jx.parseXml(this.jobAfter, after.getXml(), false);
    if (after.getData() != null)
      this.jobAfter.getAdditionalData().setPersistedData(after.getData().getPersistableData());
    this.isDataDifferent = true;
    if (before != null)
      this.isDataDifferent = SavedJobData.equals(before, after) == false;
  }

  /**
   * The dummy copies only the live job's meta and the input's image flag; every other setting
   * comes from the parsed XML.
   */
  private Job getCopy(Job j) {
    Job jc = JobFactory.getInstance(j.getContext()).getJobDummy();
    jc.setMeta(j.getMeta());
    jc.getInputFile().setIsImage(j.getInputFile().isImage());
    return jc;
  }

  public Job getJobAfter() {
    return jobAfter;
  }

  public Job getJobBefore() {
    return jobBefore;
  }

  public boolean isDataDifferent() {
    return isDataDifferent;
  }

  @Override
  public void redo() {
    try {
      job.setUndoingOrRedoing(true);
      restoreSettings(jobAfter);
      job.triggerDataReset();
      job.changed(true);
    } finally {
      job.setUndoingOrRedoing(false);
    }
  }

  /**
   * Moves the same CutSection objects from srcJob into the live job and points each one at the
   * live job as its owner.
   */
  protected void replaceCutSections(Job srcJob) {
    job.getCutSections().clear();
    for (CutSection cs : srcJob.getCutSections().getList()) {
      cs.setJob(job);
      job.getCutSections().add(cs);
    }
  }

  private void restoreSettings(Job srcJob) {
    JobXml jx = new JobXml(srcJob.getContext());
    String restorexml = jx.getXml(srcJob);
    // The snapshot is serialized to XML and parsed into the live job, so the live job object is
    // kept and only its settings change.
    jx.parseXml(job, restorexml, true);
    if (srcJob.getAdditionalData() != null && job.getAdditionalData() != null) {
      // The additional data is replaced while holding the live job's write-sync object, so it is
      // not swapped during a concurrent write that uses the same lock.
      synchronized (job.getSyncWriteData()) {
        job.getAdditionalData().setPersistedData(srcJob.getAdditionalData().getPersistableData());
      }
    }
  }

  @Override
  public void undo() {
    try {
      job.setUndoingOrRedoing(true);
      // With no before snapshot, parts, output settings, the interlaced flag and cut sections are
      // reset, leaving exactly one new CutSection.
      if (jobBefore == null) {
        job.getJobParts().reset();
        job.getOutputSettings().reset();
        job.setInterlaced(false);
        job.getCutSections().clear();
        job.getCutSections().add(new CutSection(job));
      } else {
        restoreSettings(jobBefore);
      }
      // The job is notified only after its settings are fully restored, first with a data reset
      // and then with changed(true).
      job.triggerDataReset();
      job.changed(true);
    } finally {
      job.setUndoingOrRedoing(false);
    }
  }
}
