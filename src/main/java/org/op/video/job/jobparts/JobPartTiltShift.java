/*
 * Stores tilt-shift settings read by FilterTiltShift: a centre point as fractions of the frame, an
 * angle, a blur strength, the size of the sharp band and a quality flag. Every property reports
 * changes through jobChange. The setters clamp the centre to 0 to 1 and the size to 0.01 to 0.99
 * before storing, so the filter always gets values within these ranges. Reset disables the part
 * and restores the centre, angle, strength, quality and size defaults.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterTiltShift;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartTiltShift extends JobPart {
    /**
     * Default angle of the band, 90, together with a strength of 30 and a size of one third of the
     * frame.
     */
    public static final double DEFAULT_ALPHA = 90;
    public static final double DEFAULT_STRENGTH = 30;
    public static final double DEFAULT_SIZE = 0.33;
    /**
     * Bounds for the band size, which keep it from disappearing or covering the whole frame.
     */
    public static final double MIN_SIZE = 0.01;
    public static final double MAX_SIZE = 0.99;

    private final NpPropertyDouble centerX = new NpPropertyDouble(jobChange, 0.5);
    private final NpPropertyDouble centerY = new NpPropertyDouble(jobChange, 0.5);
    private final NpPropertyDouble alpha = new NpPropertyDouble(jobChange, DEFAULT_ALPHA);
    private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, DEFAULT_STRENGTH);
    private final NpPropertyDouble size = new NpPropertyDouble(jobChange, DEFAULT_SIZE);;
    private final NpPropertyBoolean hiQuality = new NpPropertyBoolean(jobChange, false);

    public JobPartTiltShift(Job job, boolean updateJobThumbnail) {
        super(job, updateJobThumbnail);
    }

    public double getAlpha() {
        return alpha.get();
    }

    @Override
    public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
        ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
        filters.add(new FilterTiltShift(this));
        return filters;
    }

    public double getSize() {
        return size.get();
    }

    public double getStrength() {
        return strength.get();
    }

    public double getX() {
        return centerX.get();
    }

    public double getY() {
        return centerY.get();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public boolean isHiQuality() {
        return hiQuality.get();
    }

    public boolean isZoom() {
        return false;
    }

    @Override
    public boolean needsAnalysis() {
        return false;
    }

    @Override
    public void reset() {
        setEnabled(false);
        setX(0.5);
        setY(0.5);
        setAlpha(DEFAULT_ALPHA);
        setStrength(DEFAULT_STRENGTH);
        setHiQuality(false);
        setSize(DEFAULT_SIZE);
        setZoom(false);
    }

    public void setAlpha(double a) {
        alpha.set(a);
    }

    public void setHiQuality(boolean hq) {
        hiQuality.set(hq);
    }

    public void setSize(double s) {
        // For example, 0 becomes 0.01 and 1 becomes 0.99.
        s = MathTools.clamp(s, MIN_SIZE, MAX_SIZE);
        size.set(s);
    }

    public void setStrength(double s) {
        strength.set(s);
    }

    public void setX(double x) {
        // Values outside the frame, such as -0.2, are pinned to the edge, here 0.
        x = MathTools.clamp(x, 0, 1);
        centerX.set(x);
    }

    public void setY(double y) {
        y = MathTools.clamp(y, 0, 1);
        centerY.set(y);
    }

    public void setZoom(boolean zoom) {
    }
}
