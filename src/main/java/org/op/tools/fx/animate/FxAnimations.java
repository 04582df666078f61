/*
 * Static helpers that build one-shot JavaFX Timelines moving sizes, opacity, progress, scale or
 * plain double properties to target values over ANIMATIONDURATION. Each helper creates a fresh
 * Timeline and plays it at once, so calls return immediately, and overlapping calls on the same
 * property compete. addAnimated and removeAnimated form a pair: one inserts a region collapsed and
 * transparent and then grows it, the other shrinks and fades a region before detaching it.
 * setOnFinished is the shared hook that runs an optional callback when a timeline reaches its end.
 */
package org.op.tools.fx.animate;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.animatefx.animation.AnimateFXInterpolator;

public class FxAnimations {
	/**
	 * Shared by every helper and by the pulse frame offsets. Because it is mutable, reassigning it
	 * changes later animations but not KeyFrames already built, since those hold the old Duration.
	 */
	public static Duration ANIMATIONDURATION = Duration.millis(300);

	/**
	 * Inserts addRegion at addAtIndex, then grows min, pref and max height to height and fades
	 * opacity to 1. The index follows List.add rules, so an index past the list size throws before
	 * any animation starts.
	 */
	public static void addAnimated(final List<Node> addTo, final int addAtIndex, final Region addRegion, final double height) {
		final IContext ctx = ContextFactory.getDesktop();
		FxTools.getInstance(ctx).setAllHeights(addRegion, 0);
		// Set before the add, so the fade begins from 0 rather than from whatever opacity the
		// region already had.
		addRegion.setOpacity(0);
		addTo.add(addAtIndex, addRegion);
		animateAllHeightsAndOpacity(addRegion, height, 1.0, null);
	}

	/**
	 * All three height bounds move together, so the parent layout cannot hold the region at a
	 * stale min or max while the pref height changes.
	 */
	public static void animateAllHeights(final Region ctrl, final double h) {
		KeyValue keyValueph = new KeyValue(ctrl.prefHeightProperty(), h);
		KeyValue keyValuemh = new KeyValue(ctrl.minHeightProperty(), h);
		KeyValue keyValuemxh = new KeyValue(ctrl.maxHeightProperty(), h);
		KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, keyValueph, keyValuemh, keyValuemxh);
		Timeline timeline = new Timeline();
		timeline.getKeyFrames().add(keyFrame);
		timeline.play();
	}

	/**
	 * Height and opacity share one KeyFrame, so both reach their targets at the same moment;
	 * onFinished may be null.
	 */
	public static void animateAllHeightsAndOpacity(final Region ctrl, final double h, final double o, final Runnable onFinished) {
		KeyValue keyValuepw = new KeyValue(ctrl.prefHeightProperty(), h);
		KeyValue keyValuemnw = new KeyValue(ctrl.minHeightProperty(), h);
		KeyValue keyValuemxw = new KeyValue(ctrl.maxHeightProperty(), h);
		KeyValue keyValueo = new KeyValue(ctrl.opacityProperty(), o);
		KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, keyValuepw, keyValuemnw, keyValuemxw, keyValueo);
		Timeline timeline = new Timeline();
		timeline.getKeyFrames().add(keyFrame);

		setOnFinished(timeline, onFinished);

		timeline.play();
	}

	/**
	 * Width counterpart for a Control, without a finish callback.
	 */
	public static void animateAllWidthsAndOpacity(final Control ctrl, final double w, final double o) {
		KeyValue keyValuepw = new KeyValue(ctrl.prefWidthProperty(), w);
		KeyValue keyValuemnw = new KeyValue(ctrl.minWidthProperty(), w);
		KeyValue keyValuemxw = new KeyValue(ctrl.maxWidthProperty(), w);
		KeyValue keyValueo = new KeyValue(ctrl.opacityProperty(), o);
		KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, keyValuepw, keyValuemnw, keyValuemxw, keyValueo);
		Timeline timeline = new Timeline();
		timeline.getKeyFrames().add(keyFrame);
		timeline.play();
	}

	/**
	 * Fades each non-null node to the opacity entry at its own index; nodes past the end of
	 * opacity use opacity[0]. Example: three nodes with {0.2, 0.9} fade to 0.2, 0.9 and 0.2. Null
	 * nodes are skipped without shifting this pairing, and an empty opacity array throws at the
	 * first non-null node.
	 */
	public static void animateOpacity(final Node[] ctrls, final double[] opacity, final Runnable onFinished) {
		List<KeyValue> kvList = new ArrayList<>();
		for (int i = 0; i < ctrls.length; i++) {
			if (null != ctrls[i]) {
				double opac = opacity[0];
				if (opacity.length > i) {
					opac = opacity[i];
				}
				kvList.add(new KeyValue(ctrls[i].opacityProperty(), opac));
			}
		}
		// With no non-null nodes the KeyFrame holds no values, so the timeline only waits out the
		// duration before onFinished runs.
		KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, kvList.toArray(new KeyValue[kvList.size()]));
		Timeline timeline = new Timeline();
		timeline.setCycleCount(1);
		timeline.setAutoReverse(false);
		timeline.getKeyFrames().addAll(keyFrame);
		setOnFinished(timeline, onFinished);
		timeline.play();
	}

	/**
	 * Only the pref width moves, so an existing min or max width can cap the visible change.
	 */
	public static void animatePrefWidthAndOpacity(final Region ctrl, final double w, final double o) {
		KeyValue keyValuew = new KeyValue(ctrl.prefWidthProperty(), w);
		KeyValue keyValueo = new KeyValue(ctrl.opacityProperty(), o);
		KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, keyValuew, keyValueo);
		Timeline timeline = new Timeline();
		timeline.getKeyFrames().add(keyFrame);
		timeline.play();
	}

	/**
	 * A later call starts another timeline from the bar's current, possibly mid-animation,
	 * progress.
	 */
	public static void animateProgress(final ProgressBar pb, final double val) {
		KeyValue keyValue = new KeyValue(pb.progressProperty(), val);
		KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, keyValue);
		Timeline timeline = new Timeline();
		timeline.getKeyFrames().add(keyFrame);
		timeline.play();
	}

	/**
	 * Every property moves to the same val; one KeyFrame per property at the same time behaves
	 * like one frame holding all values. An empty array leaves the timeline with no key frames.
	 */
	public static void animateProperties(final DoubleProperty[] dblprops, final double val, final Runnable onFinished) {
		List<KeyFrame> keyFrames = new ArrayList<>();
		for (DoubleProperty dp : dblprops) {
			KeyValue keyValue = new KeyValue(dp, val);
			KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, keyValue);
			keyFrames.add(keyFrame);
		}
		Timeline timeline = new Timeline();
		timeline.getKeyFrames().addAll(keyFrames);
		setOnFinished(timeline, onFinished);
		timeline.play();
	}

	/**
	 * Scales the node from 1 up to 1.1, down to 0.8 and back to 1 at 0, 1, 2 and 3 times
	 * ANIMATIONDURATION, so one cycle lasts 900 ms by default. repeat is the cycle count;
	 * Animation.INDEFINITE (-1) loops until stopped.
	 */
	public static void animatePulse(final Node ctrl, final int repeat) {
		Timeline tl = new Timeline(
				new KeyFrame(new javafx.util.Duration(0),
						new KeyValue(ctrl.scaleXProperty(), 1, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleYProperty(), 1, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleZProperty(), 1, AnimateFXInterpolator.EASE)),
				new KeyFrame(ANIMATIONDURATION,
						new KeyValue(ctrl.scaleXProperty(), 1.1, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleYProperty(), 1.1, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleZProperty(), 1.1, AnimateFXInterpolator.EASE)),
				new KeyFrame(ANIMATIONDURATION.multiply(2),
						new KeyValue(ctrl.scaleXProperty(), 0.8, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleYProperty(), 0.8, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleZProperty(), 0.8, AnimateFXInterpolator.EASE)),
				new KeyFrame(ANIMATIONDURATION.multiply(3),
						new KeyValue(ctrl.scaleXProperty(), 1, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleYProperty(), 1, AnimateFXInterpolator.EASE),
						new KeyValue(ctrl.scaleZProperty(), 1, AnimateFXInterpolator.EASE)));
		tl.setCycleCount(repeat);
		tl.play();
	};

	/**
	 * The region is detached only in the finish callback, so the collapse and fade are seen before
	 * removal.
	 */
	public static void removeAnimated(final Region removeRegion) {
		animateAllHeightsAndOpacity(removeRegion, 0, 0, new Runnable() {
			@Override public void run() {
				final IContext ctx = ContextFactory.getDesktop();
				FxTools.getInstance(ctx).removeNodeFromParent(removeRegion);
			}
		});
	}

	/**
	 * Replaces any earlier onFinished handler on the timeline; with a null onFinished the
	 * installed handler does nothing.
	 */
	public static void setOnFinished(final Timeline timeline, final Runnable onFinished) {
		timeline.onFinishedProperty().set(new EventHandler<ActionEvent>(){
			@Override public void handle(ActionEvent actionEvent) {
				if (null != onFinished) {
					onFinished.run();
				}
			}
		});
	}
}
