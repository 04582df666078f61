/*
 * Holds the overlays of a job in one list and supplies a single FilterOverlays filter, which
 * receives this part, so the filter can query the overlays for each frame. Adding, removing or
 * clearing goes through this class so that job.changed is signalled; overlays reached through
 * getOverlaysList and modified directly bypass that signal. For image jobs every overlay is active
 * on every frame; for videos an overlay is active on a half-open frame range.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterOverlays;
import org.op.video.job.Job;
import org.op.video.job.JobTools;
import org.opencv.core.Size;

public class JobPartOverlays extends JobPart {
    private final List<OverlayBase> overlaysList = new ArrayList<OverlayBase>();

    public JobPartOverlays(Job job, boolean updateJobThumbnail) {
        super(job, updateJobThumbnail);
    }

    public void add(OverlayBase to) {
        overlaysList.add(to);

        sortList();

        // The flag passed to job.changed is true only when the overlay begins at frame 0.
        job.changed(to.getStartFrame() == 0);
    }

    public void clear() {
        overlaysList.clear();
        job.changed(true);
    }

    /**
     * Any failure, such as an index outside the list, returns null instead of throwing.
     */
    public OverlayBase get(int idx) {
        try {
            return overlaysList.get(idx);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
        List<FilterBase> fil = new ArrayList<FilterBase>();
        fil.add(new FilterOverlays(this, forPreview));
        return fil;
    }

    public List<String> getNamesList() {
        sortList();

        List<String> names = new ArrayList<String>();
        // Each label has its newlines turned into spaces and is truncated to 50 characters; for
        // videos it is prefixed with "start - end - " time strings.
        for (OverlayBase tx : overlaysList) {
            String text = tx.getDisplayName();
            text = text.replace("\n", " ");
            text = new StringTools(getContext()).truncate(text, 50);
            String duration = "";
            if (!job.getInputFile().isImage()) {
                JobTools jt = new JobTools(job.getContext());
                duration = jt.getTimeString(tx.getStartFrame(), job, true) + " - " + jt.getTimeString(tx.getEndFrame(), job, true) + " - ";
            }
            text = duration + text;
            names.add(text);
        }
        return names;
    }

    public List<OverlayBase> getOverlaysAtFrame(int frameIndex) {
        List<OverlayBase> list = new ArrayList<OverlayBase>();
        for (OverlayBase tov : overlaysList) {
            // The start frame is inclusive and the end frame exclusive: an overlay with start 10
            // and end 20 is returned for frames 10 to 19 but not 20. Null entries are skipped.
            if (tov != null && (job.getInputFile().isImage() || (tov.getStartFrame() <= frameIndex && tov.getEndFrame() > frameIndex))) {
                list.add(tov);
            }
        }
        return list;
    }

    public List<OverlayBase> getOverlaysList() {
        // Returns the live list, not a copy.
        return overlaysList;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

    @Override
    public boolean needsAnalysis() {
        return false;
    }

    public void remove(OverlayBase to) {
        overlaysList.remove(to);
        job.changed(to.getStartFrame() == 0);
    }

    @Override
    public void reset() {
        clear();
    }

    private void sortList() {
    }
}
