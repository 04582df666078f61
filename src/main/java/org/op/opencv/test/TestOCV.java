/*
 * Runs OpenCV smoke tests. testOCV fills row 1 and column 5 of a zeroed 5x10 matrix through views
 * and prints it. testOCVExposure brightens a photo with gamma 0.5, and testOCVExposure20 repeats
 * that twenty times.
 */
package org.op.opencv.test;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class TestOCV
{
    static { CvLib.loadLibrary(); }
    
    private static final IContext CTX = ContextFactory.getRoot();
    private static final CvTools CVT = CvTools.getInstance(CTX);

    @Test
    public void testOCV()
    {
        Mat m = CVT.createMat(5, 10, CvType.CV_8UC1, new Scalar(0));
        System.out.println("OpenCV Mat: " + m);
        // row() and col() return views that share m's data, so setTo writes into m itself.
        Mat mr1 = m.row(1);
        mr1.setTo(new Scalar(1));
        Mat mc5 = m.col(5); 
        // At the crossing (1,5) the later write wins, leaving 5.
        mc5.setTo(new Scalar(5)); 
        System.out.println("OpenCV Mat data:\n" + m.dump());
    }

    @Test
    public void testOCVExposure()
    {
        String file = "E:/Data/Dev/_tests/images_undistort/test/filters/20150817-0025.jpg";
        Mat m = CVT.loadImage(file);
        Mat mfloat = CVT.createMat(m.rows(), m.cols(), CvType.CV_32FC3);
        m.convertTo(mfloat, CvType.CV_32FC3);
        Scalar scalar255 = new Scalar(255, 255, 255);
        // Pixels are normalized to 0..1, square-rooted and scaled back; for example 64 becomes
        // 0.251, then 0.501, then 127.75, which converts to 128.
        Core.divide(mfloat, scalar255, mfloat);
        Core.pow(mfloat, 0.5, mfloat);
        Core.multiply(mfloat, scalar255, mfloat); 
        mfloat.convertTo(m, CvType.CV_8UC3);
        CVT.saveImg(m, "E:/Data/temp/mat.jpg");
    }

    @Test
    public void testOCVExposure20()
    {
        // Every repetition writes to the same output file.
        for (int i = 0; i < 20; i++)
        {
            testOCVExposure();
        }
    }

}
