/*
 * Holds the corner radius and fill colour for a FilterRoundedCorners filter, which receives this
 * part and reads both values from it. Both are properties tied to the jobChange listener. The
 * radius is kept between 0 and 1. Reset disables the part and restores a radius of 0 and white.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpPropertyColor;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterRoundedCorners;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartRoundedCorners extends JobPart {
    public static final Color DEFAULT_COLOR = Color.decode("#ffffff");
    /**
     * A radius of 0 is the default, so the filter starts with no rounding.
     */
    public static final double DEFAULT_RADIUS = 0.00;

    private final NpPropertyDouble radius = new NpPropertyDouble(jobChange, DEFAULT_RADIUS);
    private final NpPropertyColor color = new NpPropertyColor(jobChange, DEFAULT_COLOR);

    public JobPartRoundedCorners(Job job, boolean updateJobThumbnail) {
        super(job, updateJobThumbnail);
    }

    public Color getColor() {
        return color.get();
    }

    @Override
    public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
        ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
        filters.add(new FilterRoundedCorners(this));
        return filters;
    }

    public double getRadius() {
        return radius.get();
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
        setRadius(DEFAULT_RADIUS);
        setColor(DEFAULT_COLOR);
    }

    public void setColor(Color c) {
        color.set(c);
    }

    public void setRadius(double r) {
        // Values outside 0 to 1 are pinned to the nearest bound, for example 1.4 becomes 1.
        r = MathTools.clamp(r, 0, 1);
        radius.set(r);
    }
}
