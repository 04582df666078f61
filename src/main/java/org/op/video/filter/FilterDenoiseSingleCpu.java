package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * CPU denoise using a bilateral filter on the lightness channel.
 *
 */
public class FilterDenoiseSingleCpu extends FilterDenoise {

    private int radius;

    public FilterDenoiseSingleCpu(IContext ctx, double strength) {
        super(ctx);
        setStrength(strength);
    }

    @Override
    public void denoise(Image2Process img) {

        // Frames that will not be output are left unprocessed.
        if (img.getOutputMultiplyCount() < 1) {
            return;
        }

        if (!img.getJobParts().getNoise().isEnabled()) {
            return;
        }
        Mat src = img.getMat();
        // This returns null on error, and the image then keeps its source mat.
        Mat dst = denoise(src, img);

        //null if an error
        if (dst != null) {
            img.setMat(dst);
        }

    }

    public Mat denoise(Mat src, Image2Process img) {
        int r = getScaledRadius(radius, img);
        Mat dst = null;
        try {
            //range validation
            r = (r / 2) * 2 + 1;
            r = MathTools.clamp(r, 1, 99);

            //lab and denoise l only
            Mat srcConv = cvt.convertColorMode(src, Imgproc.COLOR_BGR2Lab);

            List<Mat> channels = new ArrayList<>();
            Core.split(srcConv, channels);
            Mat srcChannel = channels.get(0);
            Mat dstChannel = cvt.createMat();

            //use sigma that does not obfuscate too much
            int bilatSigma = Math.max(3, r / 2);
            //limit filter diameter
            int bilatDist = Math.min(r, 25);

            // For example, r = 9 gives sigma 4 and diameter 9, and r = 61 gives sigma 30 with the
            // diameter capped at 25.
            Imgproc.bilateralFilter(srcChannel, dstChannel, bilatDist, bilatSigma, bilatSigma);

            channels.remove(srcChannel);
            channels.add(0, dstChannel);
            Core.merge(channels, srcConv);

            //back to rgb
            dst = cvt.convertColorMode(srcConv, Imgproc.COLOR_Lab2BGR);

            // The caller's source mat is released here, so src must not be used after a successful call.
            cvt.release(src);
            cvt.release(srcConv);
            cvt.release(channels);
            cvt.release(dstChannel);
        } catch (Exception ex) {
            log(ex);
        }
        return dst;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

	@Override
	public void setStrength(double strength) {
        // For example, strength 2 gives 8/2*2+1 = 9, and strength 1.3 truncates 5.2 to 5, giving
        // 5.
        int r = (int) (strength * 4) / 2 * 2 + 1;
        this.radius = r;
	}

}
