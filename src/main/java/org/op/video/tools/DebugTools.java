package org.op.video.tools;

import org.op.opencv.CvTools;
import org.op.tools.app.ContextFactory;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class DebugTools {
	/**
	 * Counter for the names of the mask files.
	 */
	private static int CNT=0;

	/**
	 * Saves a mask to .png.
	 * 
	 * @param s The size used as base to create the mask.
	 * @param mask The mask.
	 */
	public static void saveMask(Size s, float[] mask){
		saveMask(s, mask, "");
	}

	/**
	 * Saves a mask to .png.
	 * 
	 * @param s The size used as base to create the mask.
	 * @param mask The mask.
	 * @param namesuffix A suffix for the file name.
	 */
	public static void saveMask(Size s, float[] mask, String namesuffix){
		System.out.println("saveMask "+mask+" - "+namesuffix);
		// A null size falls back to 1920 x 1080, since 1920 * 9 / 16 is 1080.
		if (s==null) s = new Size(1920, 1920 * 9 / 16);
		Mat m = null;
		try {
			m = CvTools.getInstance(ContextFactory.getRoot()).createMat(s, CvType.CV_32FC1);
			int i=0;
			for (int r = 0; r < m.rows(); r++) {
				for (int c = 0; c < m.cols(); c++) {
					// The mask is read row by row, one float per pixel. A value of 0..1 becomes
					// 0..255.
					m.put(r, c, new double[] {255*mask[i++]});
				}
			}
			CvTools.getInstance(ContextFactory.getRoot()).saveImg(m, "E:/data/temp/mask"+namesuffix+CNT+".png");
			// The counter only advances after saveImg returns without throwing.
			CNT++;
		} catch (Exception ex) {ex.printStackTrace();}
		finally {
			CvTools.getInstance(ContextFactory.getRoot()).release(m);
		}
	}
}
