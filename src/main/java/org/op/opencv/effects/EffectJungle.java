/*
 * Vignettes img first, builds shadow and highlight masks from the vignetted image, overlays a
 * different fixed color through each mask, then shifts color temperature and saturation.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectJungle extends Effect {

	private static final Color COLOR2 = Color.decode("#ffb400");
	private static final Color COLOR1 = Color.decode("#0b9d27");

	public EffectJungle(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		cvImgAdj.vignette(img, 0.6);

		// One float per pixel, since img.total() counts pixels; the segmentation call fills both
		// arrays, using threshold 120 for each.
		float[] maskS = new float[(int) img.total()];
		float[] maskHl = new float[(int) img.total()];
		imgSeg.getHighlightsShadowsMask4Coloring(img, 120, maskS, 120, maskHl);
		imgBlend.overlay(img, COLOR1, null, .8f, maskS);
		imgBlend.overlay(img, COLOR2, null, .4f, maskHl);

		cvImgAdj.colorTemp(img, 4, -1);
		cvImgAdj.saturation(img, 10);
	}

}
