/*
 * Vignettes img with 0.4, then color-burns a fixed color over it at factor 0.12; the vignette runs
 * first, so the burn also acts on the darkened edges.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectDesert extends Effect {

	private static final Color COLOR = Color.decode("#ff7c00");

	public EffectDesert(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		cvImgAdj.vignette(img, 0.4);
		imgBlend.colorBurn(img, COLOR, null, .12f, null);
	}

}
