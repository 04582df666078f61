package org.op.tools.fx.animate;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.op.tools.fx.animate.animatefx.animation.AnimationFX;

public abstract class ImageAnimator {

	/**
	 * Returns null when the argument is neither an AnimationFX nor a KeyFrame array.
	 */
	public static ImageAnimator getAnimator(final Object animationFXOrKeyFrameList, final boolean extendCanvas) {
		if (animationFXOrKeyFrameList instanceof AnimationFX) {
			return new ImageAnimatorPreset((AnimationFX) animationFXOrKeyFrameList, extendCanvas);
		}
		if (animationFXOrKeyFrameList instanceof KeyFrame[]) {
			return new ImageAnimatorKeyFrames((KeyFrame[]) animationFXOrKeyFrameList, extendCanvas);
		}
		return null;
	}

	protected ImageView animationIv = null;
	private SnapshotParameters snapParams = null;
	protected final boolean extendCanvas;
	/**
	 * Stops the frame capture and finishes the handler, without the caller's callback. Set by
	 * animate.
	 */
	private Runnable stopCapture = null;

	protected ImageAnimator(final boolean extendCanvas) {
		this.extendCanvas = extendCanvas;
	}

	public void animate(final ImageView iv, final IFrameHandler handler, final Runnable runOnFinished, final boolean deterministicAnimation, final Color viewportBackground, final double speed) {
		// A customFrameRate of -1 keeps the timeline's own frame rate, and sizes are not rounded
		// to even.
		animate(iv, handler, runOnFinished, deterministicAnimation, viewportBackground, -1, false, speed);
	}

	public void animate(final ImageView iv, final IFrameHandler handler, final Runnable runOnFinished, final boolean deterministicAnimation, final Color viewportBackground, final double customFrameRate,
			final boolean evenSize, final double speed) {
		animationIv = iv;
		// The timer must exist before the animation starts so the finish callback can stop it.
		// Frames are captured by the timer, not by the timeline.
		AnimationTimer timer = getTimer(iv, handler, viewportBackground, evenSize);
		stopCapture = getRunOnFinished(timer, handler, null);
		Runnable stopTimer = getRunOnFinished(timer, handler, runOnFinished);
		startAnimation(iv, stopTimer, deterministicAnimation, customFrameRate, speed);
		timer.start();
	}

	/**
	 * Get the animation extension to canvas (if animation needs more space than the initial canvas size).
	 *
	 * @return An array with [0] and [1] start x/y [2] and[3] end x/y
	 */
	public abstract int[] getCanvasExtension();

	public abstract double getDurationSec();

	/**
	 * Stops frame capture before calling finish, so the handler gets no frame after finish; the
	 * user callback runs last. Both may be null.
	 */
	protected Runnable getRunOnFinished(final AnimationTimer timer, final IFrameHandler frameHandler, final Runnable userRunOnFinished) {
		Runnable stopTimer = new Runnable() {
			@Override
			public void run() {
				timer.stop();
				if (frameHandler != null) {
					frameHandler.finish();
				}
				if (userRunOnFinished != null) {
					userRunOnFinished.run();
				}
			}
		};
		return stopTimer;
	}

	/**
	 * Snapshots iv on every pulse and hands the image to handler. With a null handler the timer
	 * runs but captures nothing.
	 */
	protected AnimationTimer getTimer(final ImageView iv, final IFrameHandler handler, final Color viewportBackground, final boolean evenSize) {

		AnimationTimer timer = new AnimationTimer() {
			@Override
			public void handle(final long now) {
				if (handler != null) {
					// The snapshot parameters are built once, on the first frame, and kept for
					// later animate calls on this object.
					if (snapParams == null) {
						initSnapshotParams(iv, viewportBackground, evenSize);
					}
					WritableImage img = iv.snapshot(snapParams, null);
					handler.handle(img);
				}
			}
		};
		return timer;
	}

	private void initSnapshotParams(final ImageView iv, final Color viewportBackground, final boolean evenSize) {
		snapParams = new SnapshotParameters();
		snapParams.setFill(Color.TRANSPARENT);
		if (viewportBackground != null) {
			snapParams.setFill(viewportBackground);
		}
		int[] ce = getCanvasExtension();
		// The viewport is widened by the canvas extension, e.g. fit width 100 with ce {-10, 0, 20,
		// 0} gives width 130 starting at x -10. The cast drops any fraction.
		int width = (int) (iv.getFitWidth() + ce[2] - ce[0]);
		// evenSize rounds an odd size up by one, e.g. 131 becomes 132.
		if (evenSize && width % 2 != 0) {
			width++;
		}
		int height = (int) (iv.getFitHeight() + ce[3] - ce[1]);
		if (evenSize && height % 2 != 0) {
			height++;
		}
		Rectangle2D viewport = new Rectangle2D(ce[0], ce[1], width, height);
		snapParams.setViewport(viewport);
	}

	/**
	 * Restores scale, translation, opacity and rotation to their neutral values; animate must have
	 * set animationIv first.
	 */
	protected void resetImageViewProperties() {
		animationIv.setScaleX(1);
		animationIv.setScaleY(1);
		animationIv.setScaleZ(1);
		animationIv.translateXProperty().set(0);
		animationIv.translateYProperty().set(0);
		animationIv.translateZProperty().set(0);
		animationIv.opacityProperty().set(1);
		animationIv.rotateProperty().set(0);
	}

	/**
	 * Start the animation.
	 *
	 * @param iv on that animation works
	 * @param runOnFinished on finish, run at end of animation
	 * @param deterministicAnimation flag for fixed time steps, even on slow systems/vms
	 * @param customFrameRate force a fps in deterministic mode
	 * @param speed animation speed (1) 100%
	 */
	/**
	 * Stopping skips the timeline's finish handler, so a stop while the animation runs ends the
	 * frame capture here.
	 */
	protected void stopCaptureIfRunning(final Animation animation) {
		if (animation.getStatus() == Animation.Status.RUNNING) {
			stopCapture.run();
		}
	}

	protected abstract void startAnimation(final ImageView iv, final Runnable runOnFinished, final boolean deterministicAnimation, final double customFrameRate, final double speed);

	public abstract void stop();
}
