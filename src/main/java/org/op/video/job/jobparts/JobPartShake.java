/*
 * Configures video stabilisation. The raw per-frame transforms come from the job's analysis data,
 * are smoothed over a radius derived from the smoothness setting and the frame rate, and are
 * cached per radius for FilterShake. The output size is the smallest rectangle that FilterShake
 * reports across the cut sections, cached in adjustedSizeCache. That cache is cleared whenever a
 * crop, sensitivity or smoothness setting changes, or the part is enabled or disabled. The part is
 * only offered for video jobs and needs analysis until both the transform list and the frame
 * number map exist.
 */
package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DListCalc;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterShake;
import org.op.video.job.Job;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.Size;

public class JobPartShake extends JobPart {
    private final static float DEFAULT_SENSITIVITY = 0.3f;
    private final static double DEFAULT_SMOOTH = 0.938;
    public final static int DEFAULT_SMOOTH_RADIUS = 50;

    /**
     * Listener for the settings below: it clears the cached size before signalling the job change,
     * so the next getAdjustedSize recomputes the size.
     */
    protected final NpPropertyListener jobChangeSizeCache = new NpPropertyListener() {
        @Override
        public void invoke(NpProperty source, Object newVal) {
            adjustedSizeCache = null;
            getJob().changed(doUpdateJobThumbnail);
        }
    };

    private final NpPropertyBoolean adaptiveCrop = new NpPropertyBoolean(jobChangeSizeCache, true);
    private final NpPropertyDouble sensitivity = new NpPropertyDouble(jobChangeSizeCache, DEFAULT_SENSITIVITY);
    private final NpPropertyDouble smoothNrFrames = new NpPropertyDouble(jobChangeSizeCache, DEFAULT_SMOOTH);

    /**
     * Smoothed transform lists keyed by smoothing radius, so switching back to an earlier
     * smoothness reuses the earlier result.
     */
    HashMap<Integer, List<Trans2D>> transListsBySmoothRadius = new HashMap<Integer, List<Trans2D>>();

    Size adjustedSizeCache = null;

    public JobPartShake(Job job, boolean updateJobThumbnail) {
        super(job, updateJobThumbnail);
    }

    public Size getAdjustedSize() {
        // Computed lazily, and only once until a setting change or an enable toggle clears it.
        if (null == adjustedSizeCache) {
            FilterShake fs = new FilterShake(false, this);
            fs.setJob(job);
            fs.setJobPart(this);
            Rectangle rs = fs.getSmallestRectInCutsections();

            adjustedSizeCache = new Size(rs.width, rs.height);
        }
        return adjustedSizeCache;
    }

    @Override
    public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
        ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
        if (!job.getInputFile().isImage()) {
            filters.add(new FilterShake(forPreview, this));
        }
        return filters;
    }

    public Size getRecommendedSize() {
        try {
            Size s = getAdjustedSize();
            // Unlike the rotate part, there is no image branch, since this part only runs on
            // videos. The snapped width uses the original aspect for the height, and any failure
            // returns the original size.
            if (s.width <= job.getOriginalSize().width) {
                int commonW = CommonVideoRes.getClosestCommonWidth((int) s.width);
                double aspect = job.getOriginalSize().width / job.getOriginalSize().height;
                return new Size(commonW, commonW / aspect);
            } else {
                return job.getOriginalSize();
            }
        } catch (Exception ex) {
            return job.getOriginalSize();
        }
    }

    public double getSensitivity() {
        return sensitivity.get();
    }

    public int getShakeSmoothRadius() {
        try {
            // The smoothness value is scaled by the frame rate and truncated: 0.938 at 30 fps
            // gives 28 frames. Missing video info or any other exception gives 50.
            return (int) (smoothNrFrames.get() * job.getVideoInfo().getVideo().getFrameRate());
        } catch (Exception ex) {
            return DEFAULT_SMOOTH_RADIUS;
        }
    }

    public double getSmoothNrFrames() {
        return smoothNrFrames.get();
    }

    public List<Trans2D> getTransList() {
        // return calculated trans2Ds with smoothening applied based on the "smoothness" setting
        Integer sr = getShakeSmoothRadius();

        if (transListsBySmoothRadius.get(sr) == null) {
            List<Trans2D> t2dlist = job.getAnalysisData().getFrameTransList();

            // With no analysis data yet, nothing is cached and the method returns null.
            if (t2dlist != null) {
                Trans2DListCalc t2dlc = new Trans2DListCalc(getContext());
                t2dlist = t2dlc.getSmoothFrameTrans(t2dlist, getShakeSmoothRadius());

                transListsBySmoothRadius.put(sr, t2dlist);
            }
        }
        return transListsBySmoothRadius.get(sr);
    }

    public int getZoomSmoothRadius() {
        return 2 * getShakeSmoothRadius(); // smoothen out the zoom even more than the movement
    }

    public boolean isAdaptiveCrop() {
        return adaptiveCrop.get();
    }

    @Override
    public boolean isAvailable() {
        return !isImageJob();
    }

    @Override
    public boolean needsAnalysis() {
        // Images never need analysis; a video needs it if either analysis result is missing.
        return !job.getInputFile().isImage() && (job.getAnalysisData().getFrameTransList() == null || job.getAnalysisData().getFrameNumberMap() == null);
    }

    @Override
    public void reset() {
        setEnabled(false);
        adjustedSizeCache = null;

        setAdaptiveCrop(true);
        setSmoothNrFrames(DEFAULT_SMOOTH);
        setSensitivity(DEFAULT_SENSITIVITY);
    }

    public void setAdaptiveCrop(boolean ac) {
        adaptiveCrop.set(ac);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The cache is only cleared on an actual state change, because enabling changes the output
        // size.
        if (enabled != isEnabled()) {
            // invalidate cached size settings
            adjustedSizeCache = null;
        }
        super.setEnabled(enabled);
    }

    public void setSensitivity(double s) {
        sensitivity.set(s);
    }

    public void setSmoothNrFrames(double s) {
        smoothNrFrames.set(s);
    }
}
