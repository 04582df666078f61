/*
 * Calls channelMixBw on img with the weights 0.3, 0.9 and -0.2, in place.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectMono1 extends Effect {

	public EffectMono1(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		cvImgAdj.channelMixBw(img, .3, .9, -.2);
	}

}
