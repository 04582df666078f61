package org.op.opencv.effects;

import java.awt.Color;

import org.op.opencv.CvTools;
import org.op.tools.app.ContextFactory;
import org.opencv.core.Mat;

/**
 * Blend one Mat with the other / or with a solid color according to the blending math.
 * On exit img1 will contain the result.
 * The formula use float inputs of range 0.0 to 1.0.
 */
public class ImageBlending {

	/** Normal blend mode */
	public static final int NORMAL = 0;
	/** Multiply blend mode */
	public static final int MULTIPLY = 1;
	/** Overlay blend mode */
	public static final int OVERLAY = 2;
	/** Screen blend mode */
	public static final int SCREEN = 3;
	/** Soft light blend mode */
	public static final int SOFTLIGHT = 4;
	/** Color burn blend mode */
	public static final int COLORBURN = 5;
	/**
	 * Lists the mode constants in the order of their values 0 to 5.
	 */
	public static final int[] MODES = {NORMAL, MULTIPLY, OVERLAY, SCREEN, SOFTLIGHT, COLORBURN};


	/**
	 * Blend 2 Mats or an image with a color.
	 * @param mode the blend mode
	 * @param img1 Mat to process; img1 will contain the result after call
	 * @param mCol2 color to blend with; may be null if mImg2 is set
	 * @param mImg2 image to blend with; may be null if color mCol2 has a value
	 * @param alpha transparency of mImg2 / mCol2 when it gets added to img1;
	 * 		  alpha = 0 means img1 will be just the original source. alpha = 1 means
	 * 	      a transformed result of the blending mode.
	 * @param mask a mask with static values; can be null; size must be at least be equal to the pixels of the image
	 */
	public void blend(int mode, Mat img1, Color mCol2, Mat mImg2, float alpha, float[] mask) {
		// An unknown mode leaves img1 unchanged.
		switch (mode) {
		case NORMAL: 		normal(img1, mCol2, mImg2, alpha, mask);
							break;
		case MULTIPLY: 		multiply(img1, mCol2, mImg2, alpha, mask);
							break;
		case OVERLAY: 		overlay(img1, mCol2, mImg2, alpha, mask);
							break;
		case SCREEN: 		screen(img1, mCol2, mImg2, alpha, mask);
							break;
		case SOFTLIGHT: 	softLight(img1, mCol2, mImg2, alpha, mask);
							break;
		case COLORBURN: 	colorBurn(img1, mCol2, mImg2, alpha, mask);
							break;
		default: break;
		}
	}

	private void blend(Mat img1, Color mCol2, Mat mImg2, float alpha, float[] maskArr, IPixelBlend blender) {

		// CvTools is taken from the root context, since this class holds no context of its own.
		CvTools cvt = CvTools.getInstance(ContextFactory.getRoot());

		// An empty img1 is returned unchanged.
		if (cvt.isEmpty(img1)) return;
		byte[] img1Arr = new byte[(int) (img1.total() * img1.channels())];
		img1.get(0, 0, img1Arr);
		byte[] img2Arr = null;
		if (!cvt.isEmpty(mImg2)) {
			// If mImg2 is img1, the bytes already read are reused. Each pixel's channels are read
			// before they are written, so this aliasing does not change the result.
			if (mImg2 != img1) {
				img2Arr = new byte[(int) (mImg2.total() * mImg2.channels())];
				mImg2.get(0, 0, img2Arr);
			} else {
				img2Arr = img1Arr;
			}
		}

		float[] a = new float[3];
		float[] b = new float[3];
		float[] c = new float[3];

		// Steps 3 bytes per pixel, so img1 and mImg2 must be 8-bit, 3-channel images of the same
		// size.
		for (int i = 0; i < img1Arr.length; i += 3 ) {
			for (int j = 0; j < 3; j++ ) {
				a[j] = (float) ((img1Arr[i + j] & 0xFF)) / 255;
				// A solid color takes precedence over mImg2. With neither, b is 0 (black).
				b[j] = getVal(mCol2, img2Arr, i, j) / 255;
			}

			blender.blendPixel(a, b, c);

			// Mask entries are per pixel, so the byte index is divided by 3.
			float alpha2 = getPixelAlpha((i / 3), maskArr, alpha);
			float alpha1 = 1 - alpha2;
			for (int j = 0; j < 3; j++ ) {
				// Plain truncation, not rounding: 0.999 * 255 = 254.7 becomes 254.
				img1Arr[i + j] = (byte) (255 * ((alpha1*a[j]) + (alpha2*c[j])));
			}
		}

		// Writes the blended bytes back so img1 holds the result.
		img1.put(0, 0, img1Arr);
	}


	/**
	 * Color burn blending.
	 */
	public void colorBurn(Mat img1, Color mCol2, Mat mImg2, float alpha, float[] mask) {
		blend(img1, mCol2, mImg2, alpha, mask, new PixelBlendColorBurn());
	}

	private float getPixelAlpha(int index, float[] maskArr, float alpha) {
		// Pixels beyond the end of a short mask, or all pixels with a null mask, use the plain
		// alpha.
		if (maskArr == null || maskArr.length <= index || index < 0) {
			return alpha;
		} else {
			return alpha * maskArr[index];
		}
	}

	private float getVal(Color col, byte[] arr, int arrIndex, int arrIndexOffset) {
		// a solid color takes precedence over the image
		if (col != null) {
			if (arrIndexOffset == 0) {
				// Offset 0 is blue, matching the BGR byte order of OpenCV images.
				return col.getBlue();
			} else if (arrIndexOffset == 1) {
				return col.getGreen();
			} else if (arrIndexOffset == 2) {
				return col.getRed();
			}
		} else if (arr != null) {
			return arr[arrIndex + arrIndexOffset] & 0xFF;
		}
		return 0;
	}

	/**
	 * Multiply blending.
	 */
	public void multiply(Mat img1, Color mCol2, Mat mImg2, float alpha, float[] mask) {

		blend(img1, mCol2, mImg2, alpha, mask, new PixelBlendMultiply());

	}

	/**
	 * Normal blending.
	 */
	public void normal(Mat img1, Color mCol2, Mat mImg2, float alpha, float[] mask) {
		blend(img1, mCol2, mImg2, alpha, mask, new PixelBlendNormal());
	}


	/**
	 * Overlay blending.
	 */
	public void overlay(Mat img1, Color mCol2, Mat mImg2, float alpha, float[] mask) {
		blend(img1, mCol2, mImg2, alpha, mask, new PixelBlendOverlay());
	}

	/**
	 * Screen blending.
	 */
	public void screen(Mat img1, Color mCol2, Mat mImg2, float alpha, float[] mask) {
		blend(img1, mCol2, mImg2, alpha, mask, new PixelBlendScreen());
	}

	/**
	 * Soft light blending.
	 */
	public void softLight(Mat img1, Color mCol2, Mat mImg2, float alpha, float[] mask) {
		blend(img1, mCol2, mImg2, alpha, mask, new PixelBlendSoftLight());
	}

}
