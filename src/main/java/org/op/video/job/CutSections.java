/*
 * Keeps the ordered list of cut sections for one job and answers questions across them: total
 * duration, total frame count, which enabled section covers a frame, and whether any enabled
 * section changes speed. getCutSectionJobs turns each enabled section into a clone of the job that
 * holds just that section. Null sections are never added, and list order decides which section is
 * returned when ranges overlap.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;

public class CutSections {

    private final List<CutSection> cutSections = new ArrayList<>();
    private final Job job;

    public CutSections(Job j) {
        job = j;
    }

    public void add(CutSection cs) {
        if (cs != null) {
            cutSections.add(cs);
        }
    }

    public void addAll(CutSections cs) {
        for (CutSection css : cs.getList()) {
            add(css);
        }
    }

    public void clear() {
        cutSections.clear();
    }

    public CutSection get(int i) {
        return cutSections.get(i);
    }

    /**
     * The numbering counts every section, enabled or not, so sections that are enabled, disabled,
     * enabled yield suffixes 1 and 3. The clone's own list, reached through getList, is emptied
     * and given the same CutSection object, not a copy. The explicit output file is copied only
     * when the job has no output folder.
     */
    public List<Job> getCutSectionJobs() {
        ArrayList<Job> csJobs = new ArrayList<>();
        int i = 1;
        for (CutSection cs : getList()) {
            if (cs.isEnabled()) {
                Job clone = (Job) job.clone();
                clone.setAdditionalNamingInfo(JavaApplication.getLabel("csect") + "_" + i);
                clone.getCutSections().getList().clear();
                clone.getCutSections().getList().add(cs);
                OutputSettings jobos = job.getOutputSettings();
                clone.getOutputSettings().setOutputFolder(jobos.getOutputFolder());
                if ((null == jobos.getOutputFolder()) && (null != jobos.getExplicitOutputFile())) {
                    clone.getOutputSettings().setExplicitOutputFile(jobos.getExplicitOutputFile());
                }
                csJobs.add(clone);
            }
            i++;
        }
        return csJobs;
    }

    /**
     * Images add the given number of seconds rather than the section's own value, and the compound
     * assignment truncates: 2.5 s adds 2500 ms.
     */
    public long getDurationMs(boolean reflectSpeedChange, double imageAsVideoDurationS) {
        long dur = 0;
        for (CutSection cs : getList()) {
            if (cs.isEnabled()) {
                if (!cs.getJob().getInputFile().isImage()) {
                    dur += cs.getDurationMs(reflectSpeedChange);
                } else {
                    dur += 1000 * imageAsVideoDurationS;
                }
            }
        }
        return dur;
    }

    /**
     * The index is first clamped into the job's frame range. The end frame is exclusive, and the
     * first matching enabled section in list order is returned, or null if none matches.
     */
    public CutSection getEnabledCutSectionAtFrameIndex(long frameIndex) {
        frameIndex = MathTools.clamp(frameIndex, 0L, job.getFramesCount() - 1);
        for (CutSection cs : getList()) {
            if (cs != null && cs.isEnabled()) {
                if ((frameIndex >= cs.getStartFrame()) && (frameIndex < cs.getEndFrame())) {
                    return cs;
                }
            }
        }
        return null;
    }

    /**
     * For images the product is truncated by the compound assignment: 3 s at 30 fps adds 90
     * frames.
     */
    public int getFramesCount() {
        int frames = 0;
        for (CutSection cs : getList()) {
            if (cs.isEnabled()) {
                if (!cs.getJob().getInputFile().isImage()) {
                    frames += cs.getDurationFrames();
                } else {
                    frames += cs.getJob().getOutputSettings().getImageOutputAsVideoDurationS() * cs.getJob().getOutputSettings().getOutFps();
                }
            }
        }
        return frames;
    }

    public List<CutSection> getList() {
        return cutSections;
    }

    public boolean isChangeSpeedForAnyEnabledSection() {
        for (CutSection cs : getList()) {
            // Calling getJobParts here also copies the job's global settings into each section
            // that is checked.
            if (cs.isEnabled() && cs.isMergeOwnJobPartsWithJob() && cs.getJobParts().getSpeed().isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isFrameInActiveCutSection(int frameIdx) {
        for (CutSection cs : getList()) {
            if (cs.isEnabled()) {
                // Unlike getEnabledCutSectionAtFrameIndex, this check counts the end frame as
                // inside the section.
                if ((cs.getStartFrame() <= frameIdx) && (cs.getEndFrame() >= frameIdx)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates one whole-clip section, but only for a non-image job whose list is empty; image jobs
     * can therefore have no sections at all.
     */
    public synchronized void makeSureSectionsExist() {
        if (job != null && !job.getInputFile().isImage()) {
            if (cutSections.size() == 0) {
                cutSections.add(new CutSection(job));
            }
        }
    }

    public void remove(CutSection cutSection) {
        cutSections.remove(cutSection);
    }

    public int size() {
        return cutSections.size();
    }
}
