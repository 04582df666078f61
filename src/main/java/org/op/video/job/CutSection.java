/*
 * Represents one frame range of a job's video, with its own enabled flag and an optional set of
 * job parts that can override the job's. Start and end frames live in observable properties, the
 * setters clamp them, and millisecond bounds are derived through QpVideoFramesReader. When merging
 * is switched on, each private part getter takes this section's part only if that part is enabled,
 * and the job's part otherwise. getMergedJobParts assembles those picks into a fresh JobParts.
 * getJobParts first copies camera, noise and flicker settings from the job's parts into the
 * section's own, so those settings stay global to the job.
 */
package org.op.video.job;

import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyInteger;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.job.jobparts.JobPartFisheye;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.job.jobparts.JobPartOverlays;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.job.jobparts.JobPartSharpen;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;

public class CutSection extends PropertyOwner {

    /**
     * Read when each instance's fields are initialised, so changing it affects only sections
     * created afterwards; it decides which inherited listener the start and end properties
     * receive.
     */
    public static boolean STARTEND_TRIGGERS_REDRAW = false;

    private final NpPropertyInteger startFrame = new NpPropertyInteger(STARTEND_TRIGGERS_REDRAW ? jobChange : jobChangeNoTrigger, 0);
    private final NpPropertyInteger endFrame = new NpPropertyInteger(STARTEND_TRIGGERS_REDRAW ? jobChange : jobChangeNoTrigger, 0);
    private final NpPropertyBoolean enabled = new NpPropertyBoolean(jobChange, true);
    /**
     * Unlike the other properties, this one is created with null in place of a listener.
     */
    private final NpPropertyInteger skippedFrames = new NpPropertyInteger(null, 0);
    private Job mergerJob = null;
    private final JobParts jobParts;

    /**
     * Off by default: until setMergeOwnJobPartsWithJob(true) is called, every part getter uses the
     * job's parts and getMergedJobParts returns the job's own JobParts.
     */
    private boolean mergeOwnJobParts = false;

    /**
     * Starts as the whole clip, from frame 0 to the job's frame count. The section's own JobParts
     * is built from the inherited job field, which super(j) must already have set.
     */
    public CutSection(Job j) {
        super(j);
        jobParts = new JobParts(job, false, this);
        startFrame.set(0);
        endFrame.set(j.getFramesCount());
    }

    /**
     * Each copy sits in its own try block, so a failure in one part is logged through the job's
     * context and the remaining parts are still copied.
     */
    private void copyJobGlobalSettingsFromJob() {
        // this cutSection's jobParts take over settings that are global to the job
        try {
            jobParts.getFisheye().setCamera(job.getJobParts().getFisheye().getCamera());
        } catch (Exception ex) {
            job.getContext().log(ex);
        }
        // copy noise settings
        try {
            JobPartNoise thisJpNoise = jobParts.getNoise();
            JobPartNoise jobJpNoise = job.getJobParts().getNoise();
            thisJpNoise.setDenoiseDevice(jobJpNoise.getDenoiseDevice(), false);
            thisJpNoise.setEnabled(jobJpNoise.isEnabled());
            thisJpNoise.setStrength(jobJpNoise.getStrength());
        } catch (Exception ex) {
            job.getContext().log(ex);
        }
        // copy settings for flicker removal
        try {
            JobPartFlicker thisJpFlicker = jobParts.getFlicker();
            JobPartFlicker jobJpFlicker = job.getJobParts().getFlicker();
            thisJpFlicker.setEnabled(jobJpFlicker.isEnabled());
            thisJpFlicker.setWindow(jobJpFlicker.getWindow());
            thisJpFlicker.setThreshold(jobJpFlicker.getThreshold());
        } catch (Exception ex) {
            job.getContext().log(ex);
        }
    }

    public NpPropertyBoolean enabledProperty() {
        return enabled;
    }

    public NpPropertyInteger endFrameProperty() {
        return endFrame;
    }

    /**
     * Unlike the other part getters, this one ignores the merge flag, so animation always comes
     * from the job.
     */
    private JobPartAnimate getAnimate() {
        JobParts jps = job.getJobParts();
        return jps.getAnimate();
    }

    /**
     * The same pattern holds for every part getter below: the own part is used only when merging
     * is on and that part is enabled. For example, with merging on but the own colour part
     * disabled, the job's colour part is still returned.
     */
    private JobPartColor getColor() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getColor().isEnabled()) {
            jps = jobParts;
        }
        return jps.getColor();
    }

    private JobPartColorMap getColorMap() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getColorMap().isEnabled()) {
            jps = jobParts;
        }
        return jps.getColorMap();
    }

    /**
     * The end is exclusive here: start 10 and end 40 give 30 frames.
     */
    public int getDurationFrames() {
        return getEndFrame() - getStartFrame();
    }

    /**
     * Images ignore the frame range and use the output's image-as-video duration. Otherwise the
     * span is divided by the section's speed when merging and its speed part are enabled, else by
     * the job's speed if enabled, else by 1. For example, 0 to 4000 ms at speed 2 gives 2000 ms. A
     * speed of 0 yields infinity, which the long cast turns into Long.MAX_VALUE.
     */
    public long getDurationMs(boolean reflectSpeedChange) {
        if (job.getInputFile().isImage()) {
            return (long) (1000 * job.getOutputSettings().getImageOutputAsVideoDurationS());
        } else {
            double speedChange = 1;
            if (reflectSpeedChange) {
                if (isMergeOwnJobPartsWithJob() && jobParts.getSpeed().isEnabled()) {
                    speedChange = jobParts.getSpeed().getSpeed();
                } else {
                    if (job.getJobParts().getSpeed().isEnabled()) {
                        speedChange = job.getJobParts().getSpeed().getSpeed();
                    }
                }
            }
            return (long) ((((double) getEndMs()) - getStartMs()) / speedChange);
        }
    }

    private JobPartEffect getEffect() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getEffect().isEnabled()) {
            jps = jobParts;
        }
        return jps.getEffect();
    }

    public int getEndFrame() {
        return endFrame.get();
    }

    public long getEndMs() {
        // The end timestamp is taken one frame past endFrame, but not past the last frame.
        int end = endFrame.get() + 1;
        // The clamp is skipped when the frame count is 0 or less. With 300 frames and endFrame
        // 300, end becomes 301 and is cut back to 300.
        if (job.getFramesCount() > 0 && end > job.getFramesCount())
            end = job.getFramesCount();
        return QpVideoFramesReader.getMsTimeStamp(end, job);
    }

    private JobPartFisheye getFisheye() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getFisheye().isEnabled()) {
            jps = jobParts;
        }
        return jps.getFisheye();
    }

    private JobPartFlicker getFlicker() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getFlicker().isEnabled()) {
            jps = jobParts;
        }
        return jps.getFlicker();
    }

    public Job getJob() {
        return job;
    }

    /**
     * Side effect: every call overwrites the section's fisheye camera and its noise and flicker
     * settings with the job's, so changes made to those on this object do not survive the next
     * call.
     */
    public JobParts getJobParts() {
        copyJobGlobalSettingsFromJob();
        return jobParts;
    }

    private JobPartMaskedOverlay getMaskedOverlay() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getMaskedOverlay().isEnabled()) {
            jps = jobParts;
        }
        return jps.getMaskedOverlay();
    }

    /**
     * Builds a new JobParts on every call. A disabled section, or one without merging, gets the
     * job's own JobParts object instead.
     */
    public JobParts getMergedJobParts() {
        if (isEnabled() && isMergeOwnJobPartsWithJob()) {
            // this cutSection's jobparts merged with job's jobparts
            return new JobParts(job, getColorMap(), getColor(), getEffect(), getFisheye(), getFlicker(), getNoise(), getRotate(), getShake(), getSharpen(), getSpeed(), getOverlays(), getMaskedOverlay(), getRoundedCorners(), getTiltShift(), getAnimate(), this);
        } else {
            return job.getJobParts();
        }
    }

    public Job getMergerJob() {
        return mergerJob;
    }

    private JobPartNoise getNoise() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getNoise().isEnabled()) {
            jps = jobParts;
        }
        return jps.getNoise();
    }

    /**
     * Reads the field directly and, unlike getDurationMs, never falls back to the job's speed:
     * without an enabled own speed part it returns 1.
     */
    public double getOutSpeed() {
        if (mergeOwnJobParts && jobParts.getSpeed().isEnabled()) {
            return jobParts.getSpeed().getSpeed();
        } else {
            return 1;
        }
    }

    private JobPartOverlays getOverlays() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getOverlays().isEnabled()) {
            jps = jobParts;
        }
        return jps.getOverlays();
    }

    private JobPartRotate getRotate() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getRotateCrop().isEnabled()) {
            jps = jobParts;
        }
        return jps.getRotateCrop();
    }

    private JobPartRoundedCorners getRoundedCorners() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getRoundedCorners().isEnabled()) {
            jps = jobParts;
        }
        return jps.getRoundedCorners();
    }

    private JobPartShake getShake() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getShake().isEnabled()) {
            jps = jobParts;
        }
        return jps.getShake();
    }

    private JobPartSharpen getSharpen() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getSharpen().isEnabled()) {
            jps = jobParts;
        }
        return jps.getSharpen();
    }

    public int getSkippedFrames() {
        return skippedFrames.get();
    }

    private JobPartSpeed getSpeed() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getSpeed().isEnabled()) {
            jps = jobParts;
        }
        return jps.getSpeed();
    }

    public int getStartFrame() {
        return startFrame.get();
    }

    public long getStartMs() {
        return QpVideoFramesReader.getMsTimeStamp(startFrame.get(), job);
    }

    private JobPartTiltShift getTiltShift() {
        JobParts jps = job.getJobParts();
        if (isMergeOwnJobPartsWithJob() && jobParts.getTiltShift().isEnabled()) {
            jps = jobParts;
        }
        return jps.getTiltShift();
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public boolean isMergeOwnJobPartsWithJob() {
        return mergeOwnJobParts;
    }

    /**
     * This setter and setMergeOwnJobPartsWithJob notify the job through changed(false); the frame
     * and skipped-frame setters do not.
     */
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        job.changed(false);
    }

    /**
     * Caps only the upper side: with 300 frames, 500 becomes 300. Nothing checks that the end
     * stays after the start.
     */
    public void setEndFrame(int endFrame) {
        int ef = Math.min(endFrame, job.getFramesCount());
        this.endFrame.set(ef);
    }

    /**
     * Only reassigns the field; jobParts, which the constructor built from the earlier job, is not
     * rebuilt.
     */
    public void setJob(Job j) {
        job = j;
    }

    public void setMergeOwnJobPartsWithJob(boolean mergeJobParts) {
        this.mergeOwnJobParts = mergeJobParts;
        job.changed(false);
    }

    public void setMergerJob(Job mergerJob) {
        this.mergerJob = mergerJob;
    }

    public void setSkippedFrames(int sf) {
        skippedFrames.set(sf);
    }

    /**
     * Raises negative values to 0 but does not cap them at the end frame or the frame count.
     */
    public void setStartFrame(int startFrame) {
        int sf = Math.max(startFrame, 0);
        this.startFrame.set(sf);
    }

    public NpPropertyInteger skippedFramesProperty() {
        return skippedFrames;
    }

    public NpPropertyInteger startFrameProperty() {
        return startFrame;
    }
}
