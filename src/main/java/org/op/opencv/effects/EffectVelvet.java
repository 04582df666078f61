/*
 * Overlays one fixed color on shadows and another on highlights through per-pixel masks taken from
 * the unmodified image, then shifts color temperature.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * Velvet look OpenCv filter.
 */
public class EffectVelvet extends Effect {

	private static final Color COLOR2 = Color.decode("#ff8a00");
	private static final Color COLOR1 = Color.decode("#1d36d0");

	public EffectVelvet(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		float[] maskS = new float[(int)img.total()];
		float[] maskHl = new float[(int)img.total()];
		// Both masks are computed before either overlay, so the second overlay's mask does not see
		// the first color.
		imgSeg.getHighlightsShadowsMask4Coloring(img, 90, maskS, 100, maskHl);
		imgBlend.overlay(img, COLOR1, null, 0.5f, maskS);
		imgBlend.overlay(img, COLOR2, null, 0.4f, maskHl);
		cvImgAdj.colorTemp(img, 2, 1);
	}

}
