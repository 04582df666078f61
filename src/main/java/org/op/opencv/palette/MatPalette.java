package org.op.opencv.palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.paint.Color;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * The few main colors of an image: its most frequent opaque colors, plus Color.TRANSPARENT when
 * the image has fully transparent pixels. Semi-transparent and rare pixels (such as anti-aliased
 * edges) are left to MatColorAnalyzer, which composes them from the palette colors.
 */
public class MatPalette extends CvContextOwner {
	/**
	 * Upper bound on the palette size; ColorComposite.calc grows with its square.
	 */
	public static final int MAX_COLORS = 16;
	/**
	 * A color must cover at least this fraction of the pixels to enter the palette.
	 */
	public static final double MIN_SHARE = 0.005;

	private volatile List<Color> palette = Collections.emptyList();

	/**
	 * @param bgraImage the image to take the palette from (BGR or BGRA, 8 bit); null or empty
	 *            gives an empty palette, to be filled with add
	 */
	public MatPalette(final IContext ctx, final Mat bgraImage) {
		super(ctx);
		if (!cvt.isEmpty(bgraImage)) {
			palette = Collections.unmodifiableList(calcPalette(bgraImage));
		}
	}

	private List<Color> calcPalette(final Mat img) {
		final MatColors mc = ColorTools.getMatColors(getContext(), img);
		final List<Color> pal = calcPalette(mc, MIN_SHARE);
		// ColorComposite composes from pairs: with fewer than two frequent colors, the most
		// frequent ones are taken, whatever their share.
		return pal.size() < 2 ? calcPalette(mc, 0) : pal;
	}

	private List<Color> calcPalette(final MatColors mc, final double minShare) {
		final List<Color> byCount = mc.getColorsByCount();
		final List<Color> pal = new ArrayList<Color>();
		for (final Color c : byCount) {
			if (pal.size() >= MAX_COLORS || mc.getShare(c) < minShare) {
				break;
			}
			// Semi-transparent pixels are composites over the background, not palette colors.
			if (c.getOpacity() > 0 && c.getOpacity() < 1) {
				continue;
			}
			final Color pc = ColorTools.getTransparentOrSolid(c);
			if (ColorTools.contains(pal, pc, false, MatColorAnalyzer.COLOR_DIST_TOLERANCE) == null) {
				pal.add(pc);
			}
		}
		// An image without any frequent solid color still gets its most frequent color, solid.
		if (pal.isEmpty() && !byCount.isEmpty()) {
			pal.add(ColorTools.cloneRgbFullAlpha(byCount.get(0)));
		}
		return pal;
	}

	/**
	 * Appends the colors of other that this palette does not hold yet; null is ignored.
	 */
	public synchronized void add(final MatPalette other) {
		if (other == null) {
			return;
		}
		final List<Color> merged = new ArrayList<Color>(palette);
		for (final Color c : other.getPalette()) {
			if (!merged.contains(c)) {
				merged.add(c);
			}
		}
		palette = Collections.unmodifiableList(merged);
	}

	/**
	 * The palette colors, read-only.
	 */
	public List<Color> getPalette() {
		return palette;
	}

	/**
	 * Replaces the palette by a copy of colors.
	 */
	public synchronized void replacePalette(final List<Color> colors) {
		synchronized (colors) {
			palette = Collections.unmodifiableList(new ArrayList<Color>(colors));
		}
	}
}
