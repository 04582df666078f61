package org.op.tools.fx.animate.animatefx.animation;

import javafx.animation.Interpolator;

/**
 * The interpolators of the AnimateFX library.
 */
public final class AnimateFXInterpolator {
	/** The CSS "ease" curve. */
	public static final Interpolator EASE = animatefx.animation.AnimateFXInterpolator.EASE;

	private AnimateFXInterpolator() {
	}
}
