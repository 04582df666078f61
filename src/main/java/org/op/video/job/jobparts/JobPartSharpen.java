/*
 * Holds one sharpening strength, 1.75 by default, that FilterSharpen reads from this part. Changes
 * go through the jobChange listener, and reset disables the part and restores the default. No
 * analysis is needed, and the part is available for both images and videos.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterSharpen;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartSharpen extends JobPart {
    private static final double DEFAULT_STRENGTH = 1.75;
    private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, DEFAULT_STRENGTH);

    public JobPartSharpen(Job job, boolean updateJobThumbnail) {
        super(job, updateJobThumbnail);
    }

    @Override
    public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
        ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
        filters.add(new FilterSharpen(this));
        return filters;
    }

    public double getStrength() {
        return strength.get();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean needsAnalysis() {
        return false;
    }

    @Override
    public void reset() {
        setEnabled(false);
        setStrength(DEFAULT_STRENGTH);
    }

    public void setStrength(double str) {
        strength.set(str);
    }
}
