/*
 * Adapts an AnimationFX preset to ImageAnimator: the preset's timeline supplies the duration,
 * takes the speed as its rate and carries the finish callback, and its canvas extension is used
 * only when extendCanvas is set.
 */
package org.op.tools.fx.animate;

import javafx.animation.Timeline;
import javafx.scene.image.ImageView;

import org.op.tools.fx.animate.animatefx.animation.AnimationFX;
import org.op.tools.fx.animate.fxanim2.DeterministicPulseTimeline;

public class ImageAnimatorPreset extends ImageAnimator {
	private final AnimationFX animation;

	protected ImageAnimatorPreset(final AnimationFX anim, final boolean extendCanvas) {
		super(extendCanvas);
		animation = anim;
	}

	@Override public int[] getCanvasExtension() {
		if (extendCanvas) {
			return animation.getCanvasExtension();
		}
		return new int[] { 0, 0, 0, 0 };
	}

	@Override public double getDurationSec() {
		// Cycle duration in seconds, ignoring rate and cycle count; for example, 1500 ms gives
		// 1.5.
		return animation.getTimeline().getCycleDuration().toMillis() / 1000.0;
	}

	@Override protected void startAnimation(final ImageView iv, final Runnable runOnFinished, final boolean deterministicAnimation, final double customFrameRate, final double speed) {
		animation.setResetOnFinished(true);
		Timeline tl = animation.getTimeline();
		tl.setRate(speed);
		// Installs the capture stop and the caller's callback as the timeline's finish handler,
		// replacing whatever handler it held.
		FxAnimations.setOnFinished(tl, runOnFinished);
		if (deterministicAnimation) {
			double fps = tl.getTargetFramerate(); // default
			if (customFrameRate > 0) {
				fps = customFrameRate;
			}
			new DeterministicPulseTimeline().setup(tl, fps);
		}
		tl.getTargetFramerate();
		animation.play();
	}

	@Override public void stop() {
		// Runs before animation.stop because it checks for RUNNING status, which a stopped
		// timeline no longer reports.
		stopCaptureIfRunning(animation.getTimeline());
		animation.stop();
		resetImageViewProperties();
	}
}
