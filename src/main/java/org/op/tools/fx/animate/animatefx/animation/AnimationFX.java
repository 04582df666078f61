/*
 * Wraps the preset animations of the AnimateFX library so each acts on one node and reports
 * failures to the application context. Two static helpers work on preset class names: one finds
 * the presets by reflection over this class's nested classes, and the other turns a class name
 * into display words. Each instance holds one library animation, created by a nested preset's
 * constructor, and hands play, stop, reset and timeline access on to it. getCanvasExtension
 * measures how far the node reaches outside its untransformed box by applying each key frame's end
 * values to the node, reading its bounds and then restoring every touched property.
 */
package org.op.tools.fx.animate.animatefx.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.WritableValue;
import javafx.geometry.Bounds;
import javafx.scene.Node;

import org.op.tools.app.IContext;

/**
 * An animation preset of the AnimateFX library on one node. Each preset is a nested class with
 * an (IContext, Node, boolean resetOnFinished) constructor, so it can be created by its class
 * name; its display name is its simple name split into words ("FadeInLeft" is "Fade In Left").
 */
public abstract class AnimationFX {

	/**
	 * Class names of the presets offered by the icon animator (all nested presets), sorted.
	 */
	public static List<String> getForIconAnimator() {
		// Collects binary names such as
		// "org.op.tools.fx.animate.animatefx.animation.AnimationFX$Bounce", which is the form
		// getDisplayName accepts.
		List<String> names = new ArrayList<>();
		// getDeclaredClasses returns every member class declared here, whatever its access, so the
		// assignability check is what keeps a nested helper class that is not a preset off the
		// list.
		for (Class<?> c : AnimationFX.class.getDeclaredClasses()) {
			if (AnimationFX.class.isAssignableFrom(c))
				names.add(c.getName());
		}
		// The order of getDeclaredClasses is not specified, so sorting gives a stable,
		// alphabetical list; since all names share the same prefix, this is alphabetical by simple
		// name.
		Collections.sort(names);
		return names;
	}

	/**
	 * The words of the class's simple name, e.g. "...AnimationFX$ZoomInLeft" gives "Zoom In Left".
	 */
	public static String getDisplayName(String classname) {
		// Takes the text after whichever of the last '.' or '$' comes later:
		// "a.b.AnimationFX$FadeInLeft" gives "FadeInLeft"; a name with neither gives max(-1, -1) +
		// 1 = 0, so the whole string is kept.
		String simple = classname.substring(Math.max(classname.lastIndexOf('.'), classname.lastIndexOf('$')) + 1);
		// Inserts a space only where a lower-case letter meets an upper-case one: "JackInTheBox"
		// becomes "Jack In The Box" and "FlipInX" becomes "Flip In X", while a run of capitals or
		// a digit gets no space.
		return simple.replaceAll("(?<=[a-z])(?=[A-Z])", " ");
	}

	/**
	 * Used only to log an exception thrown while measuring in getCanvasExtension.
	 */
	private final IContext ctx;
	/**
	 * The library animation that owns the node and the timeline; every other method reads or
	 * drives it.
	 */
	private final animatefx.animation.AnimationFX animation;

	protected AnimationFX(IContext ctx, animatefx.animation.AnimationFX animation, boolean resetOnFinished) {
		this.ctx = ctx;
		this.animation = animation;
		// The flag is applied at construction because each preset constructor passes its boolean
		// straight through, so callers need no separate setResetOnFinished call.
		animation.setResetOnFinished(resetOnFinished);
	}

	/**
	 * getCanvasExtension reads the key frames of this same timeline, so measuring sees exactly
	 * what play runs.
	 */
	public Timeline getTimeline() {
		return animation.getTimeline();
	}

	/**
	 * Returns this so the call can be chained, e.g. after a preset constructor.
	 */
	public AnimationFX setResetOnFinished(boolean reset) {
		animation.setResetOnFinished(reset);
		return this;
	}

	public void play() {
		animation.play();
	}

	/**
	 * Returns this so stop can be chained with setResetOnFinished or play.
	 */
	public AnimationFX stop() {
		animation.stop();
		return this;
	}

	/**
	 * How far the node leaves its untransformed bounds at the key frames of the animation, in
	 * pixels of its parent: {left, top, right, bottom}, where left and top are zero or negative
	 * and right and bottom zero or positive. The node keeps its current state.
	 */
	public int[] getCanvasExtension() {
		// The node is taken from the library animation, the same node the key frame values act on.
		Node n = animation.getNode();
		Bounds lb = n.getLayoutBounds();
		// The untransformed box in parent coordinates is layoutX/Y plus the layout bounds' origin:
		// layoutX 10, minX 0 and width 32 give x0 = 10 and x1 = 42.
		double x0 = n.getLayoutX() + lb.getMinX();
		double y0 = n.getLayoutY() + lb.getMinY();
		double x1 = x0 + lb.getWidth();
		double y1 = y0 + lb.getHeight();
		// Starting the extremes at the untransformed box keeps left and top at zero or below and
		// right and bottom at zero or above, even if every key frame moves the node inward.
		double minX = x0, minY = y0, maxX = x1, maxY = y1;

		// Holds the first value seen for each target, so the original is restored even when
		// several key frames set the same property.
		Map<WritableValue<Object>, Object> saved = new HashMap<>();
		try {
			// Values are applied cumulatively in list order; a property that a frame does not set
			// keeps the end value of an earlier frame, so each bounds reading combines this frame
			// with those before it.
			for (KeyFrame kf : getTimeline().getKeyFrames()) {
				for (KeyValue kv : kf.getValues()) {
					// KeyValue exposes its target as a wildcard type, so the cast is needed to
					// write arbitrary end values.
					@SuppressWarnings("unchecked")
					WritableValue<Object> target = (WritableValue<Object>) kv.getTarget();
					// containsKey rather than a null check on get, so an original value of null is
					// still saved only once and later frames do not overwrite it.
					if (!saved.containsKey(target))
						saved.put(target, target.getValue());
					// Only the end value is set; positions between key frames, including any
					// overshoot of the interpolator, are not sampled.
					target.setValue(kv.getEndValue());
				}
				// Bounds in the parent include the node's transforms, such as translation, scale
				// and rotation set by the key frame, unlike the layout bounds used for the base
				// box.
				Bounds b = n.getBoundsInParent();
				minX = Math.min(minX, b.getMinX());
				minY = Math.min(minY, b.getMinY());
				maxX = Math.max(maxX, b.getMaxX());
				maxY = Math.max(maxY, b.getMaxY());
			}
		} catch (Exception ex) {
			ctx.log(ex);
		} finally {
			for (Map.Entry<WritableValue<Object>, Object> e : saved.entrySet())
				e.getKey().setValue(e.getValue());
		}
		// Rounds outward so fractional reach is covered: minX 7.4 with x0 10 gives floor(-2.6) =
		// -3, and maxX 44.2 with x1 42 gives ceil(2.2) = 3.
		return new int[] { (int) Math.floor(minX - x0), (int) Math.floor(minY - y0), (int) Math.ceil(maxX - x1),
				(int) Math.ceil(maxY - y1) };
	}

	// The presets; each hands the work on to the AnimateFX class of the same name.
	public static class Bounce extends AnimationFX {
		/**
		 * Each preset constructor keeps the (IContext, Node, boolean) signature, so every preset
		 * can be created by its class name; the new library object is built on the given node
		 * before the reset flag is applied.
		 */
		public Bounce(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Bounce(n), reset); }
	}
	public static class BounceIn extends AnimationFX {
		public BounceIn(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceIn(n), reset); }
	}
	public static class BounceInDown extends AnimationFX {
		public BounceInDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceInDown(n), reset); }
	}
	public static class BounceInLeft extends AnimationFX {
		public BounceInLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceInLeft(n), reset); }
	}
	public static class BounceInRight extends AnimationFX {
		public BounceInRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceInRight(n), reset); }
	}
	public static class BounceInUp extends AnimationFX {
		public BounceInUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceInUp(n), reset); }
	}
	public static class BounceOut extends AnimationFX {
		public BounceOut(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceOut(n), reset); }
	}
	public static class BounceOutDown extends AnimationFX {
		public BounceOutDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceOutDown(n), reset); }
	}
	public static class BounceOutLeft extends AnimationFX {
		public BounceOutLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceOutLeft(n), reset); }
	}
	public static class BounceOutRight extends AnimationFX {
		public BounceOutRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceOutRight(n), reset); }
	}
	public static class BounceOutUp extends AnimationFX {
		public BounceOutUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.BounceOutUp(n), reset); }
	}
	/**
	 * The Fade presets follow the same pattern as Bounce: only the library class differs, and the
	 * wrapper adds no behaviour of its own.
	 */
	public static class FadeIn extends AnimationFX {
		public FadeIn(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeIn(n), reset); }
	}
	public static class FadeInDown extends AnimationFX {
		public FadeInDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeInDown(n), reset); }
	}
	public static class FadeInLeft extends AnimationFX {
		public FadeInLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeInLeft(n), reset); }
	}
	public static class FadeInRight extends AnimationFX {
		public FadeInRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeInRight(n), reset); }
	}
	public static class FadeInUp extends AnimationFX {
		public FadeInUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeInUp(n), reset); }
	}
	public static class FadeOut extends AnimationFX {
		public FadeOut(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeOut(n), reset); }
	}
	public static class FadeOutDown extends AnimationFX {
		public FadeOutDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeOutDown(n), reset); }
	}
	public static class FadeOutLeft extends AnimationFX {
		public FadeOutLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeOutLeft(n), reset); }
	}
	public static class FadeOutRight extends AnimationFX {
		public FadeOutRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeOutRight(n), reset); }
	}
	public static class FadeOutUp extends AnimationFX {
		public FadeOutUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FadeOutUp(n), reset); }
	}
	public static class Flash extends AnimationFX {
		public Flash(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Flash(n), reset); }
	}
	public static class Flip extends AnimationFX {
		public Flip(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Flip(n), reset); }
	}
	public static class FlipInX extends AnimationFX {
		public FlipInX(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FlipInX(n), reset); }
	}
	public static class FlipInY extends AnimationFX {
		public FlipInY(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FlipInY(n), reset); }
	}
	public static class FlipOutX extends AnimationFX {
		public FlipOutX(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FlipOutX(n), reset); }
	}
	public static class FlipOutY extends AnimationFX {
		public FlipOutY(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.FlipOutY(n), reset); }
	}
	/**
	 * Presets whose key frames move or rotate the node far, as these may, are where
	 * getCanvasExtension reports nonzero values; a preset that changes no bounds-affecting
	 * property yields all zeros.
	 */
	public static class Hinge extends AnimationFX {
		public Hinge(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Hinge(n), reset); }
	}
	public static class JackInTheBox extends AnimationFX {
		public JackInTheBox(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.JackInTheBox(n), reset); }
	}
	public static class Jello extends AnimationFX {
		public Jello(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Jello(n), reset); }
	}
	public static class LightSpeedIn extends AnimationFX {
		public LightSpeedIn(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.LightSpeedIn(n), reset); }
	}
	public static class LightSpeedOut extends AnimationFX {
		public LightSpeedOut(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.LightSpeedOut(n), reset); }
	}
	public static class Pulse extends AnimationFX {
		public Pulse(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Pulse(n), reset); }
	}
	public static class RollIn extends AnimationFX {
		public RollIn(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RollIn(n), reset); }
	}
	public static class RollOut extends AnimationFX {
		public RollOut(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RollOut(n), reset); }
	}
	public static class RotateIn extends AnimationFX {
		public RotateIn(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateIn(n), reset); }
	}
	public static class RotateInDownLeft extends AnimationFX {
		public RotateInDownLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateInDownLeft(n), reset); }
	}
	public static class RotateInDownRight extends AnimationFX {
		public RotateInDownRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateInDownRight(n), reset); }
	}
	public static class RotateInUpLeft extends AnimationFX {
		public RotateInUpLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateInUpLeft(n), reset); }
	}
	public static class RotateInUpRight extends AnimationFX {
		public RotateInUpRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateInUpRight(n), reset); }
	}
	public static class RotateOut extends AnimationFX {
		public RotateOut(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateOut(n), reset); }
	}
	public static class RotateOutDownLeft extends AnimationFX {
		public RotateOutDownLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateOutDownLeft(n), reset); }
	}
	public static class RotateOutDownRight extends AnimationFX {
		public RotateOutDownRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateOutDownRight(n), reset); }
	}
	public static class RotateOutUpLeft extends AnimationFX {
		public RotateOutUpLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateOutUpLeft(n), reset); }
	}
	public static class RotateOutUpRight extends AnimationFX {
		public RotateOutUpRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RotateOutUpRight(n), reset); }
	}
	public static class RubberBand extends AnimationFX {
		public RubberBand(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.RubberBand(n), reset); }
	}
	public static class Shake extends AnimationFX {
		public Shake(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Shake(n), reset); }
	}
	public static class SlideInDown extends AnimationFX {
		public SlideInDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideInDown(n), reset); }
	}
	public static class SlideInLeft extends AnimationFX {
		public SlideInLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideInLeft(n), reset); }
	}
	public static class SlideInRight extends AnimationFX {
		public SlideInRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideInRight(n), reset); }
	}
	public static class SlideInUp extends AnimationFX {
		public SlideInUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideInUp(n), reset); }
	}
	public static class SlideOutDown extends AnimationFX {
		public SlideOutDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideOutDown(n), reset); }
	}
	public static class SlideOutLeft extends AnimationFX {
		public SlideOutLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideOutLeft(n), reset); }
	}
	public static class SlideOutRight extends AnimationFX {
		public SlideOutRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideOutRight(n), reset); }
	}
	public static class SlideOutUp extends AnimationFX {
		public SlideOutUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.SlideOutUp(n), reset); }
	}
	public static class Swing extends AnimationFX {
		public Swing(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Swing(n), reset); }
	}
	public static class Tada extends AnimationFX {
		public Tada(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Tada(n), reset); }
	}
	public static class Wobble extends AnimationFX {
		public Wobble(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.Wobble(n), reset); }
	}
	/**
	 * As elsewhere, the display name comes from the class name alone, so renaming a preset changes
	 * both its listed name and the text shown for it.
	 */
	public static class ZoomIn extends AnimationFX {
		public ZoomIn(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomIn(n), reset); }
	}
	public static class ZoomInDown extends AnimationFX {
		public ZoomInDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomInDown(n), reset); }
	}
	public static class ZoomInLeft extends AnimationFX {
		public ZoomInLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomInLeft(n), reset); }
	}
	public static class ZoomInRight extends AnimationFX {
		public ZoomInRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomInRight(n), reset); }
	}
	public static class ZoomInUp extends AnimationFX {
		public ZoomInUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomInUp(n), reset); }
	}
	public static class ZoomOut extends AnimationFX {
		public ZoomOut(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomOut(n), reset); }
	}
	public static class ZoomOutDown extends AnimationFX {
		public ZoomOutDown(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomOutDown(n), reset); }
	}
	public static class ZoomOutLeft extends AnimationFX {
		public ZoomOutLeft(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomOutLeft(n), reset); }
	}
	public static class ZoomOutRight extends AnimationFX {
		public ZoomOutRight(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomOutRight(n), reset); }
	}
	public static class ZoomOutUp extends AnimationFX {
		/**
		 * A new preset only needs another nested class extending AnimationFX with the same
		 * constructor signature; getForIconAnimator then lists it in sorted order without further
		 * changes.
		 */
		public ZoomOutUp(IContext c, Node n, boolean reset) { super(c, new animatefx.animation.ZoomOutUp(n), reset); }
	}
}
