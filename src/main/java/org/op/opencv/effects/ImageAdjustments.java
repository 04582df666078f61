/*
 * Shadow and highlight coloring and recovery: ImageSegmentation builds blurred per-pixel masks, a
 * clone of the image is color-overlaid or exposure-shifted, and that clone is normal-blended back
 * into src with the mask as per-pixel alpha. Each public method works in place on src and skips a
 * region whose strength is zero or less.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class ImageAdjustments extends CvContextOwner {

	/**
	 * Shadow coloring tops out at 60% blend weight, highlight coloring at full weight.
	 */
	private static final float ALPHA_COLOR_SHADOW = 0.6f;
	private static final float ALPHA_COLOR_HIGHLIGHT = 1.0f;


	public ImageAdjustments(IContext ctx) {
		super(ctx);
	}

	/**
	 * Convert 0..100 to an exposure value.
	 * @return the exposure value
	 */
	private double getExp(double val) {
		// Maps 0..100 onto 0..3, e.g. strength 50 gives 3*50/100 = 1.5.
		return 3 * val / 100;
	}

	/**
	 * Highlight to a specific color region with masking.
	 */
	private void highlightColor(Mat src, float[] mask, Color col) {
		ImageBlending ib = new ImageBlending();
		Mat bright = cvt.clone(src);
		ib.overlay(bright, col, null, ALPHA_COLOR_HIGHLIGHT, null);
		// With alpha 1, each pixel's blend weight equals its mask value, so pixels with mask 0
		// stay as they were.
		ib.normal(src, null, bright, 1, mask);
		cvt.release(bright);
	}

	private void highlightRecovery(Mat src, float[] mask, int thresh) {
		Mat bright = cvt.clone(src);
		CvImageAdjustments iac = new CvImageAdjustments(getContext());
		// Negative exposure, the mirror of shadowRecovery.
		iac.exposure(bright, -1 * getExp(thresh));
		new ImageBlending().normal(src, null, bright, 1, mask);
		cvt.release(bright);
	}

	/**
	 * Shadow to a specific color region with masking.
	 */
	private void shadowColor(Mat src, float[] mask, Color col) {
		ImageBlending ib = new ImageBlending();
		Mat dark = cvt.clone(src);
		ib.overlay(dark, col, null, 1.0f, null);
		ib.normal(src, null, dark,
				ALPHA_COLOR_SHADOW, mask);
		cvt.release(dark);
	}

	/**
	 * Brighten the shadow region of src with masking.
	 */
	private void shadowRecovery(Mat src, float[] mask, int thresh) {
		Mat dark = cvt.clone(src);
		CvImageAdjustments iac = new CvImageAdjustments(getContext());
		iac.exposure(dark, getExp(thresh));
		new ImageBlending().normal(src, null, dark, 1, mask);
		cvt.release(dark);
	}

	/** Add color to shadows and/or highlights region of an image */
	public void shadowsHighLightsColor(Mat src,
			int shadowStrength, Color shadowColor,
			int highlightStrength, Color highlightColor) {

		ImageSegmentation is = new ImageSegmentation(getContext());
		float[] maskS = null;
		float[] maskHl = null;

		if (shadowStrength > 0 || highlightStrength > 0) {
			maskS = new float[(int)src.total()];
			maskHl = new float[(int)src.total()];
			// Example: shadow strength 90 squares to 8100; a pixel of mean gray 45 gets
			// (8100-2025)/8100 = 0.75 before blurring. Highlight strength is inverted: 100 becomes
			// 255-100 = 155, so only grays above 155 get highlight weight.
			is.getHighlightsShadowsMask4Coloring(src, shadowStrength, maskS, highlightStrength, maskHl);
		}
		if (shadowStrength > 0) {
			shadowColor(src, maskS, shadowColor);
		}
		if (highlightStrength > 0) {
			highlightColor(src, maskHl, highlightColor);
		}

	}

	public void shadowsHighLightsRecovery(Mat src, int shadowRecovery, int highlightRecovery) {

		ImageSegmentation is = new ImageSegmentation(getContext());
		float[] maskS = null;
		float[] maskHl = null;

		if (shadowRecovery > 0 || highlightRecovery > 0) {
			maskS = new float[(int)src.total()];
			maskHl = new float[(int)src.total()];
			is.getHighlightsShadowsMask4Recovery(src, shadowRecovery, maskS, highlightRecovery, maskHl);
		}
		if (shadowRecovery > 0) {
			shadowRecovery(src, maskS, shadowRecovery);
		}
		if (highlightRecovery > 0) {
			highlightRecovery(src, maskHl, highlightRecovery);
		}


	}

}
