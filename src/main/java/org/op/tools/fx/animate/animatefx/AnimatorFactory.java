package org.op.tools.fx.animate.animatefx;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

import org.op.tools.app.IContext;
import org.op.tools.fx.animate.ImageAnimator;
import org.op.tools.fx.animate.animatefx.animation.AnimationFX;
import org.op.tools.general.InstanceByName;

/**
 * Builds the image animator of an animation preset, found by its display name.
 */
public class AnimatorFactory {

	private AnimatorFactory() {
	}

	/**
	 * An animator on a new, empty image view, e.g. to read the preset's duration.
	 */
	public static ImageAnimator getAnimator(IContext ctx, String presetName) {
		return getAnimator(ctx, presetName, false, false, new ImageView());
	}

	/**
	 * Returns null when no preset has this display name.
	 */
	public static ImageAnimator getAnimator(IContext ctx, String presetName, boolean extendCanvas, boolean resetOnFinished,
			ImageView iv) {
		for (String classname : AnimationFX.getForIconAnimator()) {
			if (AnimationFX.getDisplayName(classname).equals(presetName)) {
				Object anim = InstanceByName.getInstance(ctx, classname, null, true, new Object[] { ctx, iv, resetOnFinished },
						new Class<?>[] { IContext.class, Node.class, boolean.class });
				return ImageAnimator.getAnimator(anim, extendCanvas);
			}
		}
		return null;
	}
}
