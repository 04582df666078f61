/*
 * Runs manual image-processing tests that write their results as JPEG files, for inspection rather
 * than assertion. testBlendModePerf times two ways of tinting highlights and shadows: one built on
 * OpenCV matrices and one on per-pixel float arrays. testBlendModes applies color burn at two
 * strengths. testEffects runs a single named effect from the effects library, and
 * testShadowHighlightMask saves the highlight and shadow masks as viewable images. Static blocks
 * run in source order, so the native library is loaded before the context and tools are created.
 */
package org.op.opencv.test;

import java.awt.Color;
import java.io.File;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.effects.CvImageBlending;
import org.op.opencv.effects.CvImageEffects;
import org.op.opencv.effects.CvImageSegmentation;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.opencv.effects.ImageSegmentation;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.files.FileTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class TestCvImageManipulation
{
    static final String OUTPATH = "E:/Data/temp/";
    static
    {
        CvLib.loadLibrary();
    }
    
    static final String[] FILES = new String[] { 
            "E:/Dev/_tests/images_undistort/test/05 20131018-0163 Kopie.jpg",
        "E:/Dev/_tests/images_undistort/test/filters/20150817-0463.jpg",
        "E:/Dev/_tests/images_undistort/test/filters/20150817-0025.jpg",
        "E:/Dev/_tests/images_undistort/test/filters/20150817-0180.jpg"
    };

    private static final IContext CTX;
    private static final CvTools CVT; 
    private static final FileTools FT; 
    static
    {
        CTX = ContextFactory.getRoot();
        CVT = CvTools.getInstance(CTX);
        FT = CTX.getTools().fileTools;
    }

    @Test
    public void testBlendModePerf()
    {
        // With iter at 1 each timing covers a single pass; raise it to average over several.
        int iter = 1;
        float alpha = 0.5f;
        String out = "E:/Dev/_tests/images_undistort/test/out/";

        Mat in = CVT.loadImage(FILES[0]);
        // in2 is a scratch buffer of the same size and type; each pass refills it from in, so
        // every pass starts from the unmodified original.
        Mat in2 = CVT.createMat(in.size(), in.type());
        
        CvImageBlending cvib = new CvImageBlending(CTX);
        CvImageSegmentation cvis = new CvImageSegmentation(CTX);

        ImageBlending ib = new ImageBlending();
        ImageSegmentation is = new ImageSegmentation(CTX);
        
        Color col = Color.decode("#bb88dd");
        long now = System.currentTimeMillis();
        for (int i = 0; i < iter; i++)
        {
            in.copyTo(in2);
            // The gray copy is made from in2, so it reflects the freshly reset pixels; both masks
            // use threshold 120.
            Mat imgGray = CVT.convertColorMode(in2, Imgproc.COLOR_RGB2GRAY);
            Mat maskHl = cvis.getHighlightsMask(imgGray, 120);
            Mat maskS = cvis.getShadowsMask(imgGray, 120);
            // Overlay is confined to the highlight mask and soft light to the shadow mask, and the
            // result is read back from in2 afterwards.
            cvib.overlay(in2, col, alpha, maskHl);
            cvib.softLight(in2, col, alpha, maskS);
            
            // Native buffers are released on every pass so that repeated iterations do not pile up
            // memory.
            CVT.release(maskHl);
            CVT.release(maskS);
            CVT.release(imgGray);
            
            // Only the first pass is written to disk.
            if (i == 0)
            CVT.saveImg(in2, out + "overlay1.jpg");
        }
        System.out.println("1: " + (System.currentTimeMillis() - now) + "ms");
        

        now = System.currentTimeMillis();
        for (int i = 0; i < iter; i++)
        {
            in.copyTo(in2);
            // total() is rows times columns, so there is one float per pixel; a 4000x3000 image
            // gives 12,000,000 entries per array.
            float[] maskHl = new float[(int)in2.total()];
            float[] maskS = new float[(int)in2.total()];
            // A single call fills both arrays; note that the shadow array comes before the
            // highlight array in the arguments.
            is.getHighlightsShadowsMask4Coloring(in2, 120, maskS, 120, maskHl);
            ib.overlay(in2, col, null, alpha, maskHl);
            ib.softLight(in2, col, null, alpha, maskS);
            
            if (i == 0)
                CVT.saveImg(in2, out + "overlay2.jpg");
        }
        System.out.println("2: " + (System.currentTimeMillis() - now) + "ms");
    }

    @Test
    public void testBlendModes()
    {
        CvImageBlending cvib = new CvImageBlending(CTX);
        
        for (String file : FILES)
        {
            long now = System.currentTimeMillis();
            String name = FT.getFileName(file);
            try
            {
                // A copy of the source is placed beside the outputs; a failed copy is ignored and
                // the test goes on.
                FT.copyFile(new File(file), new File(OUTPATH + name));
            }
            catch (Exception e)
            {
                
            }
            Mat in = CVT.loadImage(file);
            Mat in2 = CVT.createMat(in.size(), in.type());

            in.copyTo(in2);
            // Source and destination are the same Mat, and in2 is reset from in before the 0.5
            // run, so that run does not stack on the full-strength result.
            cvib.colorBurn(in2, in2, 1f, null);
            // The timestamp in the name keeps repeated runs from overwriting earlier outputs.
            CVT.saveImg(in2, OUTPATH + "blend_" + name + "_" + now + "_colorBurn1.jpg");
            
            in.copyTo(in2);
            cvib.colorBurn(in2, in2, 0.5f, null);
            CVT.saveImg(in2, OUTPATH + "blend_" + name + "_" + now + "_colorBurn05.jpg");
        }
        
    }
    
    @Test
    public void testEffects()
    {
        new CvImageEffects(CTX);

        for (String file : FILES)
        {
            long now = System.currentTimeMillis();
            String name = FT.getFileName(file);
            try
            {
                FT.copyFile(new File(file), new File(OUTPATH + name));
            }
            catch (Exception e)
            {
                
            }
            Mat in = CVT.loadImage(file);
            Mat in2 = CVT.createMat(in.size(), in.type());

            EffectsLibrary efl = new EffectsLibrary(CTX);
            
            for (String efn : efl.getEffectNames())
            {
                // Every effect except Velvet is skipped.
                if (!efn.equals("Velvet")) continue;
                in.copyTo(in2);
                // The effect works on in2 in place at strength 1.0, and in2 is then saved.
                efl.getEffect(efn).filter(in2, 1.0);
                CVT.saveImg(in2, OUTPATH + name + "_" + efn + "_" + now + "_.jpg");
            }
            
        }
    }
    
    @Test
    public void testShadowHighlightMask()
    {
        for (String file : FILES)
        {
            String name = FT.getFileName(file);
            Mat in = CVT.loadImage(file);
            CvImageSegmentation cvis = new CvImageSegmentation(CTX);
            // The highlight mask uses threshold 180 and the shadow mask below uses 120.
            Mat mask = cvis.getHighlightsMask(in, 180);
            // Masks are scaled by 255 before the 8-bit conversion, so 1.0 becomes 255 and anything
            // larger saturates at 255; the gray result is then expanded to three channels for
            // saving.
            Core.multiply(mask, new Scalar(255f), mask);
            mask.convertTo(mask, CvType.CV_8UC1);
            mask = CVT.convertColorMode(mask, Imgproc.COLOR_GRAY2BGR);
            CVT.saveImg(mask, OUTPATH + name + "_highlightmask_.jpg");
            
            mask = cvis.getShadowsMask(in, 120);
            Core.multiply(mask, new Scalar(255f), mask);
            mask.convertTo(mask, CvType.CV_8UC1);
            mask = CVT.convertColorMode(mask, Imgproc.COLOR_GRAY2BGR);
            CVT.saveImg(mask, OUTPATH + name + "_shadowsmask_.jpg");
        }
    }
}
