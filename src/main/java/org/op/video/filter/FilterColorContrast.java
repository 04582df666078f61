/*
 * Applies the job's color settings to a frame in a fixed order: white balance, then exposure with
 * shadow/highlight recovery and tinting, then saturation and value levels in HSV, then black/white
 * point remapping, then vignette. Each step reads its values from the image's color job part and
 * returns early when they are neutral. Most steps change the mat in place, but the HSV step
 * replaces it with a new mat. An exception is logged and stops the steps after it.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.effects.CvImageAdjustments;
import org.op.opencv.effects.ImageAdjustments;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterColorContrast extends FilterBase {

    private static final String COMPUTINGTIME = JavaApplication.getLabel("ctcolor");
    /**
     * These helpers are created once per filter instance, using this filter's context.
     */
    CvImageAdjustments cvImgAdj = new CvImageAdjustments(getContext());
    ImageAdjustments imgAdj = new ImageAdjustments(getContext());
    HistogramStretch histStretch = new HistogramStretchJavaCompute(getContext());

    public FilterColorContrast(JobPart jp) {
        super(jp);
    }

    private void blackWhitePoint(Image2Process img) {
        JobPartColor jpColor = img.getJobParts().getColor();
        Mat mat = img.getMat();
        int black = jpColor.getBlackPoint();
        int white = jpColor.getWhitePoint();

        // This runs only when the points narrow the full 0..255 range.
        if (black > 0 || white < 255) {
            //map the 0..255 range onto black..white
            Mat floatMat = cvt.createMat(mat.rows(), mat.cols(), CvType.CV_32FC3);
            mat.convertTo(floatMat, floatMat.type());
            final double mapToFloat = 1d / 255d;
            Core.multiply(floatMat, new Scalar(mapToFloat, mapToFloat, mapToFloat), floatMat);
            // Each value becomes v/255*(white-black)+black. With black 16 and white 235, 0 becomes
            // 16 and 255 becomes 235. If the white point is below the black point, the range is 0
            // and every pixel takes the black value.
            final double range = Math.max(0, white - black);
            Core.multiply(floatMat, new Scalar(range, range, range), floatMat);
            Core.add(floatMat, new Scalar(black, black, black), floatMat);
            floatMat.convertTo(mat, mat.type());

            cvt.release(floatMat);
        }
    }

    private void exposureLevelsSaturation(Image2Process img) {
        JobPartColor jpColor = img.getJobParts().getColor();
        Mat src = img.getMat();

        cvImgAdj.exposure(src, jpColor.getExposure());
        imgAdj.shadowsHighLightsRecovery(src, jpColor.getShadowRecovery(), jpColor.getHighlightRecovery());

        //colors                  
        imgAdj.shadowsHighLightsColor(src,
                jpColor.getShadowColorStrength(), jpColor.getShadowColor(),
                jpColor.getHighlightColorStrength(), jpColor.getHighlightColor());

        //if no change in colors, exit here
        if (isNoChangeToSaturationOrLevels(jpColor)) {
            return;
        }

        //convert
        Mat srcConv = cvt.convertColorMode(src, Imgproc.COLOR_BGR2HSV);
        List<Mat> channels = new ArrayList<>();
        Core.split(srcConv, channels);

        //get saturation
        Mat sChannel = channels.get(1);
        // Saturation (HSV channel 1) is scaled by the job's factor. Value (channel 2) is then
        // stretched using the job and the color settings.
        histStretch.multiply(sChannel, jpColor.getSaturation());

        //get value       
        Mat vChannel = channels.get(2);
        //limit levels to stretch
        histStretch.stretchHistogram(vChannel, img.getJob(), jpColor);

        // The edited channels are merged back and converted to a new BGR mat, which replaces the
        // image's mat. The intermediate mats are then released.
        Core.merge(channels, srcConv);

        Mat dst = cvt.convertColorMode(srcConv, Imgproc.COLOR_HSV2BGR);
        cvt.release(srcConv);
        cvt.release(channels);
        img.setMat(dst);
    }

    @Override
    public String getComputingTimeProcess() {
        return COMPUTINGTIME;
    }

    private boolean isNoChangeToSaturationOrLevels(JobPartColor jpColor) {
        // Returns true only when all six settings hold identity values (saturation 1, levels
        // 0/0.5/1, points 0/255). So a change to the black or white point alone still sends the
        // frame through the HSV path.
        return (jpColor.getSaturation() == 1d && jpColor.getLevelsLow() == 0 && jpColor.getLevelsMid() == 0.5 && jpColor.getLevelsHigh() == 1 && jpColor.getBlackPoint() == 0 && jpColor.getWhitePoint() == 255);
    }

    private boolean isNoChangeToWhiteBalance(JobPartColor jpColor) {
        return jpColor.getTemp() == 0 && jpColor.getTint() == 0;
    }

    @Override
    public void process(Image2Process img) {
        if (!img.getJobParts().getColor().isEnabled()) {
            return;
        }
        if (cvt.isEmpty(img.getMat())) {
            return;
        }

        // Each step reads img.getMat() afresh, so later steps work on the mat the HSV step may
        // have replaced.
        try {
            //whitebalance
            whiteBalance(img);

            //saturation and levels
            exposureLevelsSaturation(img);

            //black and white points
            blackWhitePoint(img);

            //vignette
            vignette(img);

        } catch (Exception ex) {
            log(ex);
        }
    }

    private void vignette(Image2Process img) {
        int v = img.getJobParts().getColor().getVignette();
        if (v == 0) {
            return;
        }
        // The strength v is a percent and becomes alpha. The vignette size goes from 1.3 times the
        // frame at alpha 0 down to 1.0 at alpha 1; for example, v 50 gives 1.15.
        final double alpha = v / 100d;
        Size s = img.getMat().size();

        //scale the vignette size down as its strength grows
        final double vignetteScale = 1.3d - (0.3d * alpha);
        s = new Size(vignetteScale * s.width, vignetteScale * s.height);

        cvImgAdj.vignette(img.getMat(), alpha, s);
    }

    private void whiteBalance(Image2Process img) {
        JobPartColor jpColor = img.getJobParts().getColor();
        if (isNoChangeToWhiteBalance(jpColor)) {
            return;
        }
        final int tint = jpColor.getTint();
        final int temp = jpColor.getTemp();

        Mat bgrMat = img.getMat();
        // colorTemp edits the mat in place, so the same mat object is set back on the image.
        cvImgAdj.colorTemp(bgrMat, temp, tint);

        img.setMat(bgrMat);
    }
}
