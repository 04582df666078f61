package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.video.analyzer.ExposureDifference;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Exposure is corrected per frame from the luma images in exposureDiff. setJob resets that array
 * whenever a frame of another job arrives.
 */
@Deprecated
public class FilterFlicker extends FilterBase {

    // label used for the computing time of this filter
    public static final String COMPUTINGTIME = JavaApplication.getLabel("ctflicker");

    double sumDiff = 0; // average difference/flicker deviation of the exposure

    ExposureDifference[] exposureDiff = new ExposureDifference[0];

    Job job = null;

    /**
     * Standard constructor for processing filters.
     *
     * @param jp the parent jobpart
     */
    public FilterFlicker(JobPart jp) {
        super(jp);
    }

    /**
     * Adjust exposure for a specific image. This method includes some smoothing
     * over more frames.
     *
     * @param i the index of the image
     * @param mat the matrix to adjust the exposure
     * @param j the job instance, required to access help matrices and
     * configuration data.
     */
    private void adjustExposureMeanLumaLocal(int i, Mat mat, Job j) {
        try {
            JobPartFlicker jpFlicker = j.getJobParts().getFlicker();
            int window = jpFlicker.getWindow(); // Parameter: 1=3 images, 2=5 images, 3=7 images
            int threshold = jpFlicker.getThreshold(); // Parameter
            Mat curLumaImg = cvt.clone(exposureDiff[i].getLumaImg());
            curLumaImg.convertTo(curLumaImg, CvType.CV_32FC1);

            Mat count = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
            count.setTo(new Scalar(0));
            Mat sumLuma = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
            sumLuma.setTo(new Scalar(0));

            // The window is clamped at the first frame. At the end, the loop stops at the last
            // entry of exposureDiff. Example: window 2 at i=1 reads entries 0..3.
            int startIdx = Math.max(0, i - window);
            int endIdx = i + window;

            // Only countThreshold is used from this instance, so it is created without an input
            // queue.
            FilterFlickerMultiFramesSync ffmf = new FilterFlickerMultiFramesSync(j.getContext(), null);

            for (int l = startIdx; l <= endIdx && l < exposureDiff.length; l++) {
                Mat lumaImg = cvt.clone(exposureDiff[l].getLumaImg());
                lumaImg.convertTo(lumaImg, CvType.CV_32FC1);
                // countThreshold adds 1 to count for each pixel similar to the current frame and
                // zeroes the other pixels in lumaImg, so sumLuma sums only similar values.
                ffmf.countThreshold(lumaImg, curLumaImg, threshold, count);
                Core.add(sumLuma, lumaImg, sumLuma);
                cvt.release(lumaImg);
            }
            // This gives the mean of the similar values per pixel. Where count is 0, OpenCV's
            // divide yields 0.
            Core.divide(sumLuma, count, sumLuma);
            Mat diffLuma = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
            Core.subtract(curLumaImg, sumLuma, diffLuma);
            // count becomes 1 where any frame matched and 0 elsewhere, so pixels without a match
            // get no correction.
            Core.divide(count, count, count);
            Core.multiply(diffLuma, count, diffLuma);
            // The correction map is built at luma-image size and scaled up to the frame. The blur
            // hides the nearest-neighbour blocks.
            Imgproc.resize(diffLuma, diffLuma, mat.size(), 0.0, 0.0, Imgproc.INTER_NEAREST);
            Imgproc.blur(diffLuma, diffLuma, new Size(9, 9)); // smoothen the transitions

            // apply illumination difference from input image to local image
            Mat hsvMat = cvt.createMat();
            hsvMat = cvt.convertColorMode(mat, Imgproc.COLOR_BGR2HSV);
            List<Mat> hsvChannels = new ArrayList<>();
            Core.split(hsvMat, hsvChannels);
            Mat vChannel = hsvChannels.get(2);
            vChannel.convertTo(vChannel, CvType.CV_32FC1);
            Core.subtract(vChannel, diffLuma, vChannel);
            // Converting back to 8 bit saturates, so corrected values clip to 0..255.
            vChannel.convertTo(vChannel, CvType.CV_8UC1);

            // convert back to BGR image
            Core.merge(hsvChannels, hsvMat);
            Mat rgbMat = cvt.convertColorMode(hsvMat, Imgproc.COLOR_HSV2BGR);
            rgbMat.copyTo(mat);

            // release
            cvt.release(rgbMat);
            cvt.release(hsvMat);
            cvt.release(sumLuma);
            cvt.release(diffLuma);
            cvt.release(curLumaImg);
            cvt.release(count);
            cvt.release(hsvChannels);
        } catch (Exception e) {
            j.log(e);
        }
    }

    @Override
    public String getComputingTimeProcess() {
        return COMPUTINGTIME;
    }

    @Override
    public void process(Image2Process img) {
        // A frame from a different job resets the stored exposure data before it is used.
        if (img.getJob() != job) {
            setJob(img.getJob());
        }
        if (!img.getJobParts().getFlicker().isEnabled()) {
            return;
        }
        adjustExposureMeanLumaLocal(img.getIndex(), img.getMat(), img.getJob());
    }

    /**
     * Store the job and reset the exposure difference data.
     *
     * @param j the job instance.
     */
    private void setJob(Job j) {
        try {
            job = j;
            List<ExposureDifference> exDiffList = new ArrayList<>();
            exposureDiff = new ExposureDifference[exDiffList.size()];
            exDiffList.toArray(exposureDiff);
        } catch (Exception ex) {
            exposureDiff = new ExposureDifference[0];
        }
    }
}
