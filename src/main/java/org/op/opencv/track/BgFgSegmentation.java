/*
 * Keeps a running KNN background model over a stream of frames and turns it into a cleaned
 * foreground mask. calcSegmentation shrinks each frame to a fixed width and feeds it to the
 * subtractor, which updates the shared mask field. getErodedDilatedMask then derives a new Mat
 * from that mask, so call calcSegmentation for a frame before asking for its mask.
 */
package org.op.opencv.track;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractor;
import org.opencv.video.Video;

public class BgFgSegmentation extends CvContextOwner
    {
    private static final int MASK_WIDTH = 320;
    private static final int SIZE_ERODE = 2;
    private static final int SIZE_DILATE = 10;
    /**
     * History of 100 frames, squared-distance threshold 200 and shadow detection on; the model
     * lives as long as this object, so one instance must see consecutive frames.
     */
    BackgroundSubtractor bgfgSubtractor =
            Video.createBackgroundSubtractorKNN(100, 200, true);
    Mat bgfgMask = cvt.createMat();

    public BgFgSegmentation(IContext ctx)
        {
        super(ctx);
        }

    public void calcSegmentation(Mat img)
        {
        try
            {
            Mat imgResize = cvt.resize(img, getResizeSize(img));
            bgfgSubtractor.apply(imgResize, bgfgMask);
            cvt.release(imgResize);
            }
        catch (Exception ex)
            {
            // A failed frame is only logged, and the mask keeps its previous contents.
            log(ex);
            }
        }

    public Mat getErodedDilatedMask()
        {
        // The result is a new Mat that the caller must release. Erosion with a 2x2 kernel strips
        // small specks, then dilation with a 10x10 kernel grows the surviving regions back.
        Mat erodeDilateBgFgMask = cvt.createMat();
        Mat erodeMat = cvt.createMat(new Size(SIZE_ERODE, SIZE_ERODE), 0, new Scalar(1));
        Imgproc.erode(bgfgMask, erodeDilateBgFgMask, erodeMat);
        Mat dilateMat = cvt.createMat(new Size(SIZE_DILATE, SIZE_DILATE), 0, new Scalar(1));
        Imgproc.dilate(erodeDilateBgFgMask, erodeDilateBgFgMask, dilateMat);
        cvt.release(erodeMat);
        cvt.release(dilateMat);
        return erodeDilateBgFgMask;
        }

    /**
     * Width is fixed at 320 and height keeps the aspect ratio: a 640x480 frame has aspect 1.333
     * and gives height 240.
     */
    private Size getResizeSize(Mat img)
        {
        int w = MASK_WIDTH;
        double aspect = (double) img.width() / img.height();
        int h = (int) (w / aspect);
        return new Size(w, h);
        }
    }
