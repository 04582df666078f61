/*
 * Holds a playback speed factor for video jobs, defaulting to 1.0. The value is not applied
 * through filters and the part does not report internal processing. Its property uses the
 * jobChangeNoTn listener, and the constructor always passes false for the thumbnail update.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartSpeed extends JobPart {
    private final NpPropertyDouble speed = new NpPropertyDouble(jobChangeNoTn, 1.0);

    public JobPartSpeed(Job job) {
        super(job, false);
    }

    @Override
    public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
        // Always empty, so the filter chain does not change the frames.
        return new ArrayList<FilterBase>(); // speed is not applied via filters
    }

    public double getSpeed() {
        return speed.get();
    }

    @Override
    public boolean isAvailable() {
        return !isImageJob();
    }

    @Override
    public boolean isInternalProcessing() {
        return false;
    }

    @Override
    public boolean needsAnalysis() {
        return false;
    }

    @Override
    public void reset() {
        setSpeed(1.0);
        setEnabled(false);
    }

    public void setSpeed(double s) {
        speed.set(s);
    }

    public NpPropertyDouble speedProperty() {
        return speed;
    }
}
