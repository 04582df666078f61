/*
 * Runs JUnit tests that print calibration results to standard output rather than asserting them.
 * test calibrates each listed image in turn and prints its camera matrix, distortion coefficients
 * and calibration size. testMockCalib loads only the first image to get its size, then prints the
 * mock calibration built for that size. The static block loads the native OpenCV library before
 * the context and tools are created.
 */
package org.op.opencv.test;

import java.util.List;

import org.junit.Test;
import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class TestCalib
{
    private static final IContext CTX;
    private static final CvTools CVT; 
    static
    {
    	// The native library must be loaded before any Mat is created, so this comes first in the
    	// static initializer.
    	System.loadLibrary("opencv_java310");
        
        CTX = ContextFactory.getRoot();
        CVT = CvTools.getInstance(CTX);
    }

    public static final String[] CALIBFILES = new String[] {
        "E:/Fotos/_Camera Profiles/gopro hero3 black.jpg",
        "E:/Fotos/_Camera Profiles/pattern.png",
        "E:/Fotos/_Camera Profiles/pattern - 4000x3000.png",
        "E:/Fotos/_Camera Profiles/pattern - 4000x3000 - gopro h3b reversed LR - downsized.png",
        "E:/Fotos/_Camera Profiles/pattern - 4000x3000 - gopro h3b reversed LR.png"
        };

    @Test
    public void test()
    {
        for (int i = 0; i < CALIBFILES.length; i++)
        {
            // A new Calibrator is built for each file, so no state is carried between
            // calibrations.
            CalibData cd = new Calibrator(CTX).calibrate(CALIBFILES[i]);
            System.out.println("--K--" + " " + i + System.lineSeparator() + cd.camera.dump());
            System.out.println("--DC--" + " " + i + System.lineSeparator() + cd.distortionCoeffs.dump());
            System.out.println("--SIZE--" + " " + i + System.lineSeparator() + cd.calibSize.toString());
        }
    }

    @Test
    public void testMockCalib()
    {
        List<Mat> list = CVT.loadImages(CALIBFILES, 1);
        // Only the first loaded image is used, and only for its dimensions.
        Mat test = list.get(0);
        Size imageSize = test.size();
        
        // The mock calibration comes from the image size alone, so the printed size is the only
        // input that varies it.
        CalibData cdmock = CalibData.getMockupCalibration(CTX, imageSize);

        System.out.println("--K_mock--" + System.lineSeparator() + cdmock.camera.dump());
        System.out.println("--DC_mock--" + System.lineSeparator() + cdmock.distortionCoeffs.dump());
        System.out.println("--Size--" + System.lineSeparator() + imageSize.toString());
    }

}
