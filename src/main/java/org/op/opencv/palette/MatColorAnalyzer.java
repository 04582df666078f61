/*
 * Spreads an image's columns over worker threads and finds, for each pixel, a ColorComposite of
 * palette colors that reproduces it, collecting the palette colors those composites use. analyze
 * runs process, which stores each result in a MatColorComposition, and then replaces the
 * MatPalette with the collected colors. Each lookup tries, in order, a shared cache keyed by exact
 * color, a direct palette match, a near cache entry and finally the costly ColorComposite.calc
 * search. The cache, the collected list and the progress count are shared by the threads and
 * guarded by synchronized wrappers or blocks.
 */
package org.op.opencv.palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

import org.op.opencv.CvMultiThreadProcessing;
import org.op.opencv.ICvMultiThreadProcessable;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;

public class MatColorAnalyzer extends ContextOwner implements ICvMultiThreadProcessable {
	public static final double COLOR_DIST_TOLERANCE = 0.02; // Size of circle around current color to find close matches

	/**
	 * Maps exact pixel colors to their composites and is shared by all worker threads.
	 */
	private final Map<Color, ColorComposite> foundCompositesCache = Collections.synchronizedMap(new HashMap<Color, ColorComposite>());
	public List<Delegs.IntIntObserver> obsProgress = new ArrayList<Delegs.IntIntObserver>();

	private final Mat mat;
	private final MatPalette mp; // Input AND Output
	private final MatColorComposition mcc; // Output

	private final List<Color> necessaryPaletteColors;
	private volatile int analyzedCols = 0;
	/**
	 * Starts at 1 and is set to the column count in analyze; observers receive it as the total.
	 */
	private int totalCols = 1;

	public MatColorAnalyzer(final IContext ctx, final Mat mat, final MatPalette mp) {
		super(ctx);
		this.mat = mat;
		this.mp = mp;
		this.mcc = new MatColorComposition(mat);
		necessaryPaletteColors = Collections.synchronizedList(new ArrayList<Color>());
	}

	private void addToList(final Color c, final List<Color> lst) {
		// If c is transparent and TRANSPARENT is already listed, the else branch still finds that
		// entry through contains, so it is not added twice.
		if (ColorTools.isTransparent(c) && !lst.contains(Color.TRANSPARENT)) {
			lst.add(Color.TRANSPARENT);
		}
		else if (null == ColorTools.contains(lst, c, true, 0)) {
			// Entries are stored opaque, and a color whose RGB is already listed is not added
			// again.
			lst.add(ColorTools.cloneRgbFullAlpha(c));
		}
	}

	private void addToList(final ColorComposite cc, final MatPalette mp, final List<Color> lst) {
		synchronized (lst) {
			// A transparent background is only needed if the palette contains transparency
			if (!cc.getBackGround().equals(Color.TRANSPARENT) || mp.getPalette().contains(Color.TRANSPARENT)) {
				addToList(cc.getBackGround(), lst);
			}
			addToList(cc.getForeGround(), lst);
		}
	}

	/**
	 * Determines for each pixel a composite of palette colors and reduces the palette to the colors needed.
	 *
	 * @return the composition per pixel, or null on error
	 */
	public MatColorComposition analyze() {
		try {
			analyzedCols = 0;
			totalCols = mat.cols();
			CvMultiThreadProcessing cvmp = new CvMultiThreadProcessing(getContext());
			cvmp.processMultiThreadByColumns(mat, this);
			// The palette shrinks to the colors that some pixel's composite uses.
			mp.replacePalette(necessaryPaletteColors);
			return mcc;
		}
		catch (Exception ex) {
			log(ex);
			return null;
		}
	}

	private ColorComposite getApproximateMatchFromCache(final Color origCol) {
		final Set<Color> keySet = foundCompositesCache.keySet();
		// Iterating a view of a synchronizedMap requires holding the map's own lock.
		synchronized (foundCompositesCache) {
			for (final Color c : keySet) {
				// Alpha is ignored here, so a nearby cached color is reused whatever its opacity.
				final double distRgb = ColorTools.distRgb(c, origCol, true);
				if (distRgb < COLOR_DIST_TOLERANCE) {
					return foundCompositesCache.get(c);
				}
			}
		}
		return null;
	}

	private Color getColor(final Mat mat, final int c, final int r) {
		final double[] arr = mat.get(r, c);
		return ColorTools.getColor(arr);
	}

	private ColorComposite getColorComposite(final Color origCol, final List<Color> lst, final boolean isLocal) {
		ColorComposite cc = null;
		cc = foundCompositesCache.get(origCol);
		// isLocal skips reading and writing the shared cache, so each such call recomputes.
		if (isLocal || cc == null) {
			cc = getDirectPaletteMatch(origCol, lst);
			if (!isLocal && cc == null) {
				cc = getApproximateMatchFromCache(origCol);
			}
			if (cc == null) {
				cc = ColorComposite.calc(origCol, lst);
			}
			if (!isLocal) {
				// The result is cached under the exact pixel color even when it came from an
				// approximate match, so later identical pixels hit the cache directly.
				foundCompositesCache.put(origCol, cc);
			}
		}
		return cc;
	}

	private ColorComposite getDirectPaletteMatch(final Color origCol, final List<Color> palette) {
		for (final Color c : palette) {
			// Alpha is compared, so a transparent pixel does not match an opaque entry; a match
			// keeps the pixel's opacity over a transparent background.
			if (ColorTools.equalsRgb(origCol, c, COLOR_DIST_TOLERANCE, false)) {
				return new ColorComposite(ColorTools.cloneWithAlpha(c, origCol.getOpacity()));
			}
		}
		return null;
	}

	@Override
	public String getId() {
		return "MatColorAnalyzer";
	}

	/**
	 * Collects palette colors found in the 5×5 neighbourhood of (c, r), clipped at the image
	 * edges; with allowCloseMatch, a pixel that is not in the palette adds its first palette entry
	 * within tolerance.
	 */
	private List<Color> getLocalPalette(final Mat mat, final MatPalette mp, final int c, final int r, final boolean allowCloseMatch, final boolean print) {
		if (print) {
			System.out.print("localpal @" + c + "." + r + ": ");
		}

		final List<Color> locPal = new ArrayList<Color>();
		int rad = 2;
		for (int c1 = -rad; c1 <= rad; c1++) {
			for (int r1 = -rad; r1 <= rad; r1++) {
				final int row = r + r1;
				final int col = c + c1;
				if (row < 0 || row >= mat.rows() || col < 0 || col >= mat.cols()) {
					continue;
				}
				final Color localCol = getColor(mat, col, row);
				if (print) {
					System.out.print(localCol);
				}
				if (!locPal.contains(localCol)) {
					if (mp.getPalette().contains(localCol)) {
						locPal.add(localCol);
					}
					else if (allowCloseMatch) {
						final Color closeMatch = ColorTools.contains(mp.getPalette(), localCol, true, COLOR_DIST_TOLERANCE);
						if (closeMatch != null && !locPal.contains(closeMatch)) {
							locPal.add(closeMatch);
						}
					}
				}
				if (print) {
					System.out.print(" - ");
				}
			} // end for r1
		} // end for c1
		if (print) {
			System.out.println("");
		}
		return locPal;
	}

	@Override
	public void process(final Mat mat, final int startCol, final int endCol) {
		for (int c = startCol; c < endCol; c++) {
			for (int r = 0; r < mat.rows(); r++) {
				final Color origCol = getColor(mat, c, r);
				ColorComposite cc = null;
				cc = getColorComposite(origCol, mp.getPalette(), false);
				addToList(cc, mp, necessaryPaletteColors);
				mcc.setColorComp(cc, r, c);
			}
			triggerProgress();
		}
	}

	private void triggerProgress() {
		// The lock makes each increment and the notification carrying that count a single step, so
		// observers see the counts in increasing order.
		synchronized (obsProgress) {
			++analyzedCols;
			for (Delegs.IntIntObserver obs : obsProgress) {
				obs.invoke(analyzedCols, totalCols);
			}
		}
	}

}
