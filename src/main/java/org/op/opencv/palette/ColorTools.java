/*
 * Static helpers that compare javafx colors and convert between them and OpenCV pixel values in
 * BGR or BGRA order. distRgb is the shared measure behind contains and the tolerant equalsRgb. The
 * byte and double converters connect Mat pixels with Color.
 */
package org.op.opencv.palette;

import java.util.List;

import javafx.scene.paint.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class ColorTools {
	public static Color cloneRgbFullAlpha(final Color c) {
		return cloneWithAlpha(c, 1);
	}

	public static Color cloneWithAlpha(final Color c, final double alpha) {
		return Color.color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/**
	 * Returns the matching list entry rather than c, or null; the checks run in order:
	 * transparent, exact, same RGB, then tolerance.
	 */
	public static Color contains(final List<Color> list, final Color c, final boolean ignoreAlpha, final double toleranceDistRgb) {
		// Transparent color: any transparent list entry matches
		if (c.getOpacity() == 0) {
			for (final Color lc : list) {
				if (lc.getOpacity() == 0) {
					return lc;
				}
			}
		}
		// Check for exact or close match
		for (final Color lc : list) {
			double ca = c.getOpacity();
			double lca = lc.getOpacity();
			if (lc.equals(c)) {
				return lc;
			}
			// The opacity test rules out only the case of one color fully opaque and the other
			// fully transparent.
			if (ignoreAlpha && (equalsRgb(lc, c)) && (Math.abs(ca - lca) < 1)) {
				return lc;
			}
			if (toleranceDistRgb > 0 && (equalsRgb(lc, c, toleranceDistRgb, ignoreAlpha))) {
				return lc;
			}
		}
		return null;
	}

	public static double diffBrightness(final Color c1, final Color c2) {
		double db = c1.getBrightness() - c2.getBrightness();
		return Math.abs(db);
	}

	public static double diffHue(final Color c1, final Color c2) {
		double dh = c1.getHue() - c2.getHue();
		return Math.abs(dh);
	}

	public static double distRgb(final Color c1, final Color c2, final boolean ignoreAlpha) {
		double dr = c1.getRed() - c2.getRed();
		double db = c1.getBlue() - c2.getBlue();
		double dg = c1.getGreen() - c2.getGreen();
		// Channels lie in 0..1, so this distance is at most sqrt(3), about 1.73.
		double dist = Math.sqrt(dr * dr + db * db + dg * dg);
		if (!ignoreAlpha) {
			// An opaque color against a fully transparent one is pushed to 999 so it stays outside
			// the small tolerances used by callers; otherwise scaling by the larger opacity draws
			// faint colors together, e.g. red against black at opacities 0.5 and 0.2 gives 1 × 0.5
			// = 0.5.
			if (Math.abs(c1.getOpacity() - c2.getOpacity()) == 1) {
				dist = 999;
			}
			else {
				dist *= Math.max(c1.getOpacity(), c2.getOpacity());
			}
		}
		return dist;
	}

	public static boolean equalsRgb(final Color c1, final Color c2) {
		return c1.getRed() == c2.getRed() && c1.getBlue() == c2.getBlue() && c1.getGreen() == c2.getGreen();
	}

	public static boolean equalsRgb(final Color c1, final Color c2, final double toleranceDistRgb, final boolean ignoreAlpha) {
		return distRgb(c1, c2, ignoreAlpha) <= toleranceDistRgb;
	}

	public static byte[] getBgraArr(final Color col) {
		final byte[] bgra = new byte[4];
		// Casting to byte wraps values above 127 into the unsigned byte a Mat stores, e.g. 1.0
		// gives 255 and then -1; fractions truncate, so 0.5 gives 127.
		bgra[0] = (byte) (255 * col.getBlue());
		bgra[1] = (byte) (255 * col.getGreen());
		bgra[2] = (byte) (255 * col.getRed());
		bgra[3] = (byte) (255 * col.getOpacity());
		return bgra;
	}

	public static byte[] getBgrArr(final Color col) {
		final byte[] bgra = getBgraArr(col);
		return new byte[] { bgra[0], bgra[1], bgra[2] };
	}

	/**
	 * Expects Mat values in BGR or BGRA order on a 0..255 scale; Color.rgb throws on out-of-range
	 * input, and that case yields black.
	 */
	public static Color getColor(final double[] matBgraVal) {
		final int r = (int) matBgraVal[2];
		final int g = (int) matBgraVal[1];
		final int b = (int) matBgraVal[0];
		double a = 1;
		if (matBgraVal.length == 4) {
			a = matBgraVal[3] / 255;
		}
		try {
			return Color.rgb(r, g, b, a);
		}
		catch (final Exception ex) {
			return Color.BLACK;
		}
	}

	public static MatColors getMatColors(final IContext ctx, final Mat m) {
		final MatColors p = new MatColors(ctx, m);
		for (int c = 0; c < m.cols(); ++c) {
			for (int r = 0; r < m.rows(); ++r) {
				p.put(m.get(r, c));
			}
		}
		return p;
	}

	public static Color getTransparentOrSolid(final Color c) {
		if (isTransparent(c)) {
			return Color.TRANSPARENT;
		}
		return cloneRgbFullAlpha(c);
	}

	public static boolean isTransparent(final Color c) {
		return c.getOpacity() == 0;
	}
}
