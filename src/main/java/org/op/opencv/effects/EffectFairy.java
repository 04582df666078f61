/*
 * Screens img with itself at factor 0.65, then soft-lights a fixed color over the result at factor
 * 0.4, both in place.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectFairy extends Effect {

	private static final Color COLOR = Color.decode("#78fdff");

	public EffectFairy(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		imgBlend.screen(img, null, img, .65f, null);
		imgBlend.softLight(img, COLOR, null, .4f, null);
	}

}
