package org.op.opencv.palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * Counts how often each color occurs among the pixel values put into it.
 */
public class MatColors extends ContextOwner {
	private final Map<Color, Integer> counts = new HashMap<Color, Integer>();
	/**
	 * Pixel count of the Mat, the base of getShare.
	 */
	private final int pixels;

	public MatColors(final IContext ctx, final Mat m) {
		super(ctx);
		this.pixels = m.rows() * m.cols();
	}

	/**
	 * Counts one pixel value (BGR or BGRA, 0..255), as ColorTools.getColor reads it.
	 */
	public void put(final double[] matBgraVal) {
		final Color c = ColorTools.getColor(matBgraVal);
		final Integer n = counts.get(c);
		counts.put(c, n == null ? 1 : n + 1);
	}

	public int getCount(final Color c) {
		final Integer n = counts.get(c);
		return n == null ? 0 : n;
	}

	/**
	 * The fraction of the Mat's pixels that have color c.
	 */
	public double getShare(final Color c) {
		return pixels > 0 ? getCount(c) / (double) pixels : 0;
	}

	/**
	 * All counted colors, the most frequent first.
	 */
	public List<Color> getColorsByCount() {
		final List<Color> colors = new ArrayList<Color>(counts.keySet());
		Collections.sort(colors, (c1, c2) -> Integer.compare(getCount(c2), getCount(c1)));
		return colors;
	}
}
