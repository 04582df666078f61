/*
 * Plays a caller-supplied list of KeyFrames as a Timeline while ImageAnimator captures frames,
 * with no canvas extension whatever extendCanvas says. startAnimation builds, configures and plays
 * the timeline; stop ends capture if it is running, halts it and resets the ImageView.
 */
package org.op.tools.fx.animate;

import java.util.Arrays;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.image.ImageView;

import org.op.tools.fx.animate.fxanim2.DeterministicPulseTimeline;

public class ImageAnimatorKeyFrames extends ImageAnimator {
	private final List<KeyFrame> keyFrames;
	private Timeline timeline;

	protected ImageAnimatorKeyFrames(final KeyFrame[] keyFrameArray, final boolean extendCanvas) {
		super(extendCanvas);
		keyFrames = Arrays.asList(keyFrameArray);
	}

	@Override public int[] getCanvasExtension() {
		return new int[] { 0, 0, 0, 0 };
	}

	/**
	 * Reports 0 rather than the timeline's length, so callers get no duration from this animator.
	 */
	@Override public double getDurationSec() {
		return 0;
	}

	@Override
	protected void startAnimation(final ImageView iv, final Runnable runOnFinished, final boolean deterministicAnimation, final double customFrameRate, final double speed) {
		// A new Timeline on each start, so every run begins again from time zero.
		timeline = new Timeline();
		timeline.getKeyFrames().addAll(keyFrames);
		timeline.setRate(speed);
		FxAnimations.setOnFinished(timeline, runOnFinished);
		if (deterministicAnimation) {
			// In deterministic mode the timeline's own target framerate applies unless
			// customFrameRate is positive.
			double fps = timeline.getTargetFramerate(); // default
			if (customFrameRate > 0) {
				fps = customFrameRate;
			}
			new DeterministicPulseTimeline().setup(timeline, fps);
		}
		timeline.play();
	}

	@Override public void stop() {
		stopCaptureIfRunning(timeline);
		timeline.stop();
		resetImageViewProperties();
	}
}
