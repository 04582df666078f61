/*
 * Keeps the rotation angle, horizontal and vertical flips, and a crop rectangle for one job, and
 * derives the output size from them. The crop rectangle holds fractions (0 to 1) of the rotated
 * frame, so getAdjustedSize first works out the rotated frame size and then scales it by the crop
 * fractions. When the aspect ratio is locked, correctAspect rewrites the crop height, or the width
 * and height, so the cropped area in pixels keeps the ratio aspectW:aspectH. Angle and crop
 * changes run through adjustSizeAffectingSetting from the parent class, then signal job.changed,
 * and a new angle also pushes the adjusted size into the output settings while the part is
 * enabled.
 */
package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterRotate;
import org.op.video.job.Job;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.Size;

public class JobPartRotate extends JobPartWithSizeChange {
    /**
     * Fractions of the rotated frame as x, y, w and h; starts as the full frame.
     */
    private final Rectangle4d cropRect = new Rectangle4d(0, 0, 1, 1);
    private final NpPropertyDouble angle = new NpPropertyDouble(jobChange, 0);
    private final NpPropertyBoolean flipV = new NpPropertyBoolean(jobChange, false);;
    private final NpPropertyBoolean flipH = new NpPropertyBoolean(jobChange, false);;
    private boolean isAspectRatioLocked = false;
    private int aspectW = 1;
    private int aspectH = 1;
    /**
     * Set once the aspect has been taken from the job's original size, so that setOriginalSize
     * does not overwrite a ratio already in place.
     */
    private boolean initializedAspectFromJobSize = false;

    public JobPartRotate(Job job, boolean updateJobThumbnail, boolean isForCutSection) {
        super(job, updateJobThumbnail, isForCutSection);
    }

    public NpPropertyDouble angleProperty() {
        return angle;
    }

    @Override
    public void copyTo(JobPart jp) {
        // Aspect and lock are copied before the crop rectangle, so the target's correctAspect runs
        // with the copied ratio. A target of any other type is left unchanged.
        if (jp instanceof JobPartRotate) {
            JobPartRotate jpr = (JobPartRotate) jp;
            jpr.setAspect(getAspectW(), getAspectH());
            jpr.setAspectRatioLocked(isAspectRatioLocked());
            jpr.setCropRect(getCropRect());
            jpr.setAngle(getAngle());
            jpr.setEnabled(isEnabled());
            jpr.setFlipH(isFlipH());
            jpr.setFlipV(isFlipV());
        }
    }

    /**
     * Only acts while locked and once the original size is known. It converts the pixel ratio into
     * a ratio of fractions by dividing by the locked aspect and multiplying by the rotated frame
     * aspect. Example: rotated frame 1920x1080 (aspect 1.778), lock 1:1, w 0.5 gives h 0.889,
     * which is 960x960 pixels. If y is 0.2, then 0.889 + 0.2 exceeds 1, so h becomes 0.8 and w
     * becomes 0.8 / 1.778 = 0.45.
     */
    private void correctAspect() {
        if (isAspectRatioLocked && job.getOriginalSize() != null) {
            double lockedAspect = (double) aspectW / aspectH;
            double origAspect = getRotatedAspect();

            double newh = (cropRect.w / lockedAspect) * origAspect;
            if ((newh + cropRect.y) <= 1) {
                cropRect.h = newh;
            } else {
                cropRect.h = 1 - cropRect.y;
                cropRect.w = (cropRect.h * lockedAspect) / origAspect;
            }
        }
    }

    public NpPropertyBoolean flipHProperty() {
        return flipH;
    }

    public NpPropertyBoolean flipVProperty() {
        return flipV;
    }

    public double getAdjustedAspect() {
        Size s = getAdjustedSize();
        return s.width / s.height;
    }

    @Override
    public Size getAdjustedSize() {
        return getAdjustedSize(true);
    }

    /**
     * Returns null when there is no job or no original size yet; callers such as getAdjustedAspect
     * then fail with a NullPointerException.
     */
    private Size getAdjustedSize(boolean includeCropping) {
        if (job == null || job.getOriginalSize() == null) {
            return null;
        }
        double imgW = job.getOriginalSize().width;
        double imgH = job.getOriginalSize().height;

        Size s = new Size(imgW, imgH);

        // For a right-angle rotation, images always swap width and height. Videos only swap when
        // portrait, so a 1280x720 video keeps 1280x720, while 720x1280 becomes 1280x720.
        if (is90()) {
            if (job.getInputFile().isImage()) {
                // swap width and height for images
                s = new Size(s.height, s.width);
            } else {
                // for videos: swap if width < height
                if (imgW < imgH) {
                    s = new Size(s.height, s.width);
                } else {
                    s = new Size(s.width, s.height);
                }
            }
        } else if (!is180()) {
            FilterRotate fr = new FilterRotate(this);
            Rectangle cropR = fr.calcRect(imgW, imgH, new Trans2D(getContext(), 0, 0, (angle.get() / 180) * Math.PI), true);
            s = new Size(cropR.width, cropR.height);
        }

        if (includeCropping) {
            // Scales by the crop fractions: 1920x1080 with w 0.5 and h 0.5 gives 960x540.
            s = new Size(s.width * cropRect.w, s.height * cropRect.h);
        }
        return s;
    }

    public double getAngle() {
        return angle.get();
    }

    public int getAspectH() {
        return aspectH;
    }

    public int getAspectW() {
        return aspectW;
    }

    public Rectangle4d getCropRect() {
        return cropRect;
    }

    @Override
    public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
        ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
        filters.add(new FilterRotate(this));
        return filters;
    }

    public double getOriginalAspect() {
        return job.getOriginalAspectRatio();
    }

    /** Aspect of the rotated frame that the crop fractions refer to. */
    public double getRotatedAspect() {
        // Excludes cropping, because the crop fractions are measured against this uncropped
        // rotated size.
        Size rotated = getAdjustedSize(false);
        return rotated.width / rotated.height;
    }

    public Size getRecommendedSize() {
        try {
            Size s = getAdjustedSize();
            // A result no wider than the original is returned unchanged for images. For videos,
            // the width is snapped to the closest common width and the height is taken from the
            // original aspect, not the cropped one; for example, a snapped width of 1280 with a
            // 1920x1080 source gives 1280x720. Any exception, such as a null adjusted size, falls
            // back to the original size.
            if (s.width <= job.getOriginalSize().width) {
                if (job.getInputFile().isImage()) {
                    return s;
                }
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

    public Rectangle getRotCropRectCoordinates() {
        double imgW = job.getOriginalSize().width;
        double imgH = job.getOriginalSize().height;

        FilterRotate fr = new FilterRotate(this);
        Rectangle cropR = fr.calcRect(imgW, imgH, new Trans2D(getContext(), 0, 0, (angle.get() / 180) * Math.PI), true);

        Size s = getAdjustedSize(false);
        // The crop fractions are scaled by the uncropped rotated size, added to the offset of the
        // rectangle from calcRect, and truncated to whole pixels.
        int x = cropR.x + (int) (s.width * cropRect.x);
        int y = cropR.y + (int) (s.height * cropRect.y);
        int w = (int) (s.width * cropRect.w);
        int h = (int) (s.height * cropRect.h);

        return new Rectangle(x, y, w, h);
    }

    public void initAspect() {
        // Videos start locked and images unlocked. If the original size is missing, the call below
        // throws and the ratio falls back to 1:1.
        isAspectRatioLocked = !job.getInputFile().isImage();
        try {
            setAspectFromJobOriginalSize(job);
        } catch (Exception ex) {
            aspectW = 1;
            aspectH = 1;
        }
    }

    public boolean is180() {
        // Uses MathTools.equals rather than ==, so values that are close but not exactly 0, 180 or
        // -180 still count.
        return MathTools.equals(angle.get(), 0.0) || MathTools.equals(angle.get(), 180.0) || MathTools.equals(angle.get(), -180.0);
    }

    public boolean is90() {
        return MathTools.equals(angle.get(), 90.0) || MathTools.equals(angle.get(), -90.0) || MathTools.equals(angle.get(), 270.0);
    }

    public boolean isAspectRatioLocked() {
        return isAspectRatioLocked;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public boolean isDesiredAspectDifferentFromOriginal() {
        // Uses a tolerance of 0.01 on width/height ratios, and the adjusted aspect includes
        // cropping.
        return Math.abs(getAdjustedAspect() - getOriginalAspect()) > 0.01;
    }

    public boolean isFlipH() {
        return flipH.get();
    }

    public boolean isFlipV() {
        return flipV.get();
    }

    @Override
    public boolean needsAnalysis() {
        return false;
    }

    @Override
    public void reset() {
        setEnabled(false);
        setCropRect(new Rectangle4d(0, 0, 1, 1));
        setAngle(0);
        setFlipH(false);
        setFlipV(false);
    }

    public void setAngle(final double a) {
        // An unchanged angle does nothing, so no change signal and no output size update.
        if (angle.get() != a) {

            adjustSizeAffectingSetting(new Runnable() {
                @Override
                public void run() {
                    angle.set(a);
                }
            });

            job.changed(doUpdateJobThumbnail);

            if (isEnabled()) {
                // Only an enabled part pushes its new size into the output settings.
                job.getOutputSettings().setOutSize(getAdjustedSize());
            }
        }
    }

    public void setAspect(int w, int h) {
        if (h != aspectH || w != aspectW) {
            aspectW = w;
            aspectH = h;

            // A new ratio immediately reshapes the crop rectangle when locked.
            correctAspect();
            job.changed(doUpdateJobThumbnail);
        }
    }

    protected void setAspectFromJobOriginalSize(Job job) {
        // Uses the pixel dimensions as the ratio, such as 1920:1080, and does not call
        // correctAspect.
        aspectH = (int) (job.getOriginalSize().height);
        aspectW = (int) (job.getOriginalSize().width);
        isAspectRatioLocked = !job.getInputFile().isImage();
        initializedAspectFromJobSize = true;
        job.changed(doUpdateJobThumbnail);
    }

    public void setAspectRatioLocked(boolean isAspectRatioLocked) {
        if (isAspectRatioLocked != this.isAspectRatioLocked) {
            this.isAspectRatioLocked = isAspectRatioLocked;
            // Unlocking makes correctAspect a no-op; locking reshapes the crop to the stored
            // ratio.
            correctAspect();
            job.changed(doUpdateJobThumbnail);
        }
    }

    public void setCropRect(final Rectangle4d r) {
        // Clamps the caller's rectangle in place, with w and h limited to the space left after x
        // and y: x 0.7 and w 0.5 become x 0.7 and w 0.3.
        r.x = MathTools.clamp(r.x, 0, 1);
        r.y = MathTools.clamp(r.y, 0, 1);
        r.w = MathTools.clamp(r.w, 0, 1 - r.x);
        r.h = MathTools.clamp(r.h, 0, 1 - r.y);

        if (r.x != cropRect.x || r.y != cropRect.y || r.h != cropRect.h || r.w != cropRect.w) {
            adjustSizeAffectingSetting(new Runnable() {
                @Override
                public void run() {
                    // Values are copied field by field, so the caller's rectangle is never stored;
                    // copyTo can pass its own rectangle safely.
                    cropRect.x = r.x;
                    cropRect.y = r.y;
                    cropRect.w = r.w;
                    cropRect.h = r.h;

                    correctAspect();
                }
            });
            job.changed(doUpdateJobThumbnail);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setFlipH(boolean f) {
        flipH.set(f);
    }

    public void setFlipV(boolean f) {
        flipV.set(f);
    }

    public void setOriginalSize() {
        // Only the first call takes the ratio from the job; later ratios set by setAspect or
        // initAspect survive.
        if (!initializedAspectFromJobSize) {
            setAspectFromJobOriginalSize(job);
        }
    }
}
