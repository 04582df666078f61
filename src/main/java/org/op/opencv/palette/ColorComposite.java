/*
 * Models a pixel color as a background with a foreground laid over it, and can search a palette
 * for such a pair. calc takes each pair whose later entry is not transparent, with the later entry
 * as foreground at each alpha step. It composes the pair with compose and keeps the pair whose
 * result is nearest the target in RGB distance. ColorMap later reads both layers through the
 * getters, remaps them separately and recomposes them.
 */
package org.op.opencv.palette;

import java.util.List;

import javafx.scene.paint.Color;

public class ColorComposite {
	/**
	 * Scales the 1/255 alpha step; at 1.0 the search tries alpha k/255 for k from 1 up to about
	 * 254 for each pair.
	 */
	private static final double ALPHA_STEPPING = 1.0;
	private static final double FRACTION_1_255 = 1.0 / 255;

	/**
	 * When the list has fewer than two usable colors, the result is the target alone over a
	 * transparent background; otherwise it is the first exact match or the nearest pair found.
	 */
	public static ColorComposite calc(final Color origCol, final List<Color> colors) {
		double minDistRgb = 9999;
		final double inc = FRACTION_1_255 * ALPHA_STEPPING;
		ColorComposite initial = new ColorComposite(origCol);
		ColorComposite bestcomp = initial;
		final String origColString = origCol.toString();
		for (int i = 0; i < colors.size(); i++) {
			final Color c1 = colors.get(i);
			// The background's RGB is taken solid here, and the constructor below gives it back
			// c1's own opacity.
			final Color c1f = ColorTools.getTransparentOrSolid(c1);
			for (int j = i + 1; j < colors.size(); j++) {
				final Color c2 = colors.get(j);
				if (!ColorTools.isTransparent(c2)) {
					final Color c2f = ColorTools.getTransparentOrSolid(c2);
					for (double alpha = FRACTION_1_255; alpha < 1; alpha += inc) {
						final Color composed = new ColorComposite(c1f, c1.getOpacity(), c2f, alpha).compose();
						final double distRgb = ColorTools.distRgb(composed, origCol, false);
						// An identical string form means the same RGBA values, so the search stops
						// at once. Only a composite nearer than 1/255 can have it, so only such a
						// one is formatted.
						if (distRgb < FRACTION_1_255 && composed.toString().equals(origColString)) {
							bestcomp = new ColorComposite(c1f, c1.getOpacity(), c2f, alpha);
							return bestcomp;
						}
						else {
							if (distRgb < minDistRgb) {
								minDistRgb = distRgb;
								bestcomp = new ColorComposite(c1f, c1.getOpacity(), c2f, alpha);
								// A distance of zero cannot be beaten, so the search ends early.
								if (minDistRgb == 0) {
									return bestcomp;
								}
							}
						}
					}
				}
			}
		}
		return bestcomp;
	}

	private final Color foreground;
	private final Color background;

	public ColorComposite(final Color col) {
		this.background = Color.TRANSPARENT;
		this.foreground = col;
	}

	public ColorComposite(final Color bg, final Color fg) {
		this.background = bg;
		this.foreground = fg;
	}

	/**
	 * Rebuilds both layers with the given opacities, replacing whatever alpha bg and fg carried.
	 */
	public ColorComposite(final Color bg, final double bga, final Color fg, final double fga) {
		this.background = ColorTools.cloneWithAlpha(bg, bga);
		this.foreground = ColorTools.cloneWithAlpha(fg, fga);
	}

	/**
	 * Porter-Duff source-over: e.g. red at 0.5 over opaque blue gives alpha 1 and RGB (0.5, 0,
	 * 0.5).
	 */
	public Color compose() {
		double bga = background.getOpacity();
		double fga = foreground.getOpacity();
		double a = fga + (bga * (1 - fga));
		// Both layers are fully transparent here, and returning early avoids dividing by zero
		// below.
		if (a == 0) {
			return Color.TRANSPARENT;
		}
		double r = (foreground.getRed() * fga + background.getRed() * bga * (1 - fga)) / a;
		double b = (foreground.getBlue() * fga + background.getBlue() * bga * (1 - fga)) / a;
		double g = (foreground.getGreen() * fga + background.getGreen() * bga * (1 - fga)) / a;
		return Color.color(r, g, b, a);
	}

	Color getBackGround() {
		return background;
	}

	Color getForeGround() {
		return foreground;
	}

}
