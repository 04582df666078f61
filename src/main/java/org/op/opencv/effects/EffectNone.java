/*
 * Leaves the image untouched; the effect library hands it out for unknown names.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * The 'None' effect.
 */
public class EffectNone extends Effect {

	public EffectNone(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {

	}

}
