/*
 * Builds a recolored copy of an image by asking the ColorMap for each pixel's replacement from the
 * composite computed for that pixel; a null map yields a plain clone.
 */
package org.op.opencv.palette;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class ColorReplacement {
	public Mat replaceColors(final IContext ctx, final Mat orig, final MatColorComposition mcc, final ColorMap cm) {
		final CvTools ct = CvTools.getInstance(ctx);
		if (cm == null) {
			return ct.clone(orig);
		}
		final Mat mat = ct.createMat(orig.size(), orig.type());
		for (int c = 0; c < mat.cols(); ++c) {
			for (int r = 0; r < mat.rows(); ++r) {
				final byte[] repArr = cm.getArr(mcc.getColorComp(r, c), orig, c, r);
				mat.put(r, c, repArr);
			}
		}
		return mat;
	}

}
