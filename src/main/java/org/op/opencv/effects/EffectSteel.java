/*
 * Black-and-white mix, then one fixed color overlaid on shadows and another on highlights through
 * per-pixel masks, then a vignette.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * Steel filter: Silvery with a dash of color tint.
 */
public class EffectSteel extends Effect {

	private static final Color COLOR2 = Color.decode("#ffdb6e");
	private static final Color COLOR1 = Color.decode("#1d36d0");

	public EffectSteel(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		cvImgAdj.channelMixBw(img, 0.8, 0.8, -0.6);
		// One float per pixel; the masks are built from the mixed image, not the original.
		float[] maskS = new float[(int)img.total()];
		float[] maskHl = new float[(int)img.total()];
		imgSeg.getHighlightsShadowsMask4Coloring(img, 120, maskS, 180, maskHl);
		imgBlend.overlay(img, COLOR1, null, 0.8f, maskS);
		imgBlend.overlay(img, COLOR2, null, 0.7f, maskHl);
		cvImgAdj.vignette(img, 0.2);

	}

}
