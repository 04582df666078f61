package org.op.opencv.effects;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Returns a mask of values from 0.0 to 1.0 which reflects the darkness and lightness of a picture,
 * e.g. shadows and highlights.
 */
public class ImageSegmentation extends CvContextOwner {

	private interface IValGet {
		float getVal(float i);
	}

	/**
	 * Inverts the highlight threshold, e.g. 100 becomes 155, so larger values reach down into
	 * darker pixels.
	 */
	private final IValGet highlightsValget = new IValGet() {
		@Override
		public float getVal(float i) {
			return 255 - i;
		}
	};

	private final IValGet shadowsValget = new IValGet() {
		@Override
		public float getVal(float i) {
			return i;
		}
	};

	/**
	 * Init.
	 * @param ctx	the context
	 */
	public ImageSegmentation(IContext ctx) {
		super(ctx);
	}

	private void blurMask(
			int rows, int cols,
			float[] mask,
			int raddiv, int radmax) {

		int radius;

		// Example for 1000x800: coloring gives 800/50 = 16, clamped to 11; recovery gives 800/20 =
		// 40, clamped to 19. A 100x100 image gives 2 for coloring, raised to 3.
		radius = Math.min(rows, cols) / raddiv;

		// keep the blur radius between 3 and radmax
			radius = MathTools.clamp(radius, 3, radmax);

			// mask must hold at least rows * cols floats, because put fills the Mat from it.
			Mat m = cvt.createMat(rows, cols, CvType.CV_32FC1);
			m.put(0, 0, mask);
			// Box blur in place, which softens the mask edges.
			Imgproc.blur(m, m, new Size(radius, radius));
			m.get(0, 0, mask);
			cvt.release(m);

	}

	private void blurMask4Coloring(int rows, int cols, float[] mask) {
		blurMask(rows, cols, mask, 50, 11);
	}

	private void blurMask4Recovery(int rows, int cols, float[] mask) {
		blurMask(rows, cols, mask, 20, 19);
	}

	public void getHighlightsShadowsMask4Coloring(Mat bgrImg, int sThresh, float[] sMask, int hlThresh, float[] hlMask) {
		getHighlightsShadowsMaskUnblurred(bgrImg, sThresh, sMask,
				hlThresh, hlMask);
		// blur in place
		blurMask4Coloring(bgrImg.rows(), bgrImg.cols(), sMask);
		blurMask4Coloring(bgrImg.rows(), bgrImg.cols(), hlMask);
	}

	public void getHighlightsShadowsMask4Recovery(Mat bgrImg, int sThresh, float[] sMask, int hlThresh, float[] hlMask) {
		getHighlightsShadowsMaskUnblurred(bgrImg, sThresh, sMask,
				hlThresh, hlMask);
		// blur in place
		blurMask4Recovery(bgrImg.rows(), bgrImg.cols(), sMask);
		blurMask4Recovery(bgrImg.rows(), bgrImg.cols(), hlMask);
	}


	 /**
	  *  NOTE: No blurring!
	  *  Get highlight and shadow mask with 1 channel float values, brightness threshold adjustable.
	  *  @param bgrImg 		any BGR image
	  *  @param sThresh 	adjustable threshold for shadow level of e.g. 100
	  *  @param hlThresh 	adjustable threshold for highlight level of e.g. 100
	  *  @param sMask 		float array for extracted shadows (0 .. 1) : 1 = total black, 0 value no shadow area
	  *  @param hlMask 	float array for extracted highlights (0 .. 1) : 1 = pure bright, 0 value no highlights area
	  */
	private void getHighlightsShadowsMaskUnblurred(
			Mat bgrImg, int sThresh, float[] sMask,
			int hlThresh, float[] hlMask) {
		sThresh = (int) shadowsValget.getVal(sThresh);
		// Both thresholds are compared squared below.
		hlThresh = (int) highlightsValget.getVal(hlThresh);

		float sSquare = sThresh * sThresh;
		float hlSquare = hlThresh * hlThresh;

		byte[] img = new byte[(int) (bgrImg.total() * bgrImg.channels())];
		bgrImg.get(0, 0, img);

		// Steps 3 bytes per pixel, so bgrImg must be 8-bit with 3 channels, and each mask must
		// hold total() floats.
		for (int i = 0; i < img.length; i += 3) {
			// The sum is divided as an int, so gray is a whole number, e.g. (1 + 1 + 2) / 3 = 1.
			float gray = (((img[i] & 0xFF) + (img[i+1] & 0xFF) + (img[i+2] & 0xFF)) / 3);

			float sGray = shadowsValget.getVal(gray);
			sGray *= sGray;
			if ( sGray < sSquare ) {
				// Example with sThresh 100: gray 50 gives (10000 - 2500) / 10000 = 0.75, and gray
				// 0 gives 1. With sThresh 0 no gray is below, so the mask stays 0.
				sMask[i/3] = ((sSquare - sGray) / sSquare);
			} else {
				sMask[i/3] = 0;
			}

			float hlGray = gray;
			hlGray *= hlGray;
			if ( hlGray < hlSquare ) {
				hlMask[i/3] = 0;
			} else {
				// Example with hlThresh 100 (square 155² = 24025): gray 200 gives (40000 - 24025)
				// / 24025 ≈ 0.66.
				float val = (hlGray - hlSquare) / hlSquare;
				// The ratio exceeds 1 for bright pixels, e.g. gray 255 gives ≈ 1.71, so it is
				// capped at 1.
				val = MathTools.clamp(val, 0.0f, 1.0f);
				hlMask[i/3] = val;
			}
		}
	}


}
