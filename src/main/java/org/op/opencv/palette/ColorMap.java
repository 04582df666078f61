/*
 * Holds a remapping from original to replacement colors and applies it to composited pixels. get
 * sends a ColorComposite's background and foreground separately through getMappedColor, puts the
 * original opacities back and recomposes them. getArr turns the result into bytes matching the
 * image's channel count. The static pair converts the map to and from a map of color strings for
 * serialization.
 */
package org.op.opencv.palette;

import java.io.Serializable;
import java.util.HashMap;

import javafx.scene.paint.Color;

import org.opencv.core.Mat;

public class ColorMap implements Serializable {
	private static final long serialVersionUID = -8989631433427099758L;

	public static ColorMap fromSerializable(HashMap<String, String> map) {
		if (map == null) {
			return null;
		}
		ColorMap cm = new ColorMap();
		// Null or empty keys are skipped; each remaining key and its value are parsed with
		// Color.web.
		for (final String c : map.keySet()) {
			if (c != null && c.length() > 0) {
				cm.put(Color.web(c), Color.web(map.get(c)));
			}
		}
		return cm;
	}

	public static HashMap<String, String> toSerializable(ColorMap cm) {
		if (cm == null) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (final Color c : cm.getPaletteMap().keySet()) {
			// Entries whose replacement is null are left out of the string form.
			if (c != null && cm.getPaletteMap().get(c) != null) {
				map.put(c.toString(), cm.getPaletteMap().get(c).toString());
			}
		}
		return map;
	}

	private final HashMap<Color, Color> paletteMap = new HashMap<Color, Color>();

	public Color get(final ColorComposite origComposite) {
		return get(origComposite, null, 0, 0);
	}

	/**
	 * Try to find the closest match for the given color composite to an existing mapping in this.paletteMap
	 */
	public Color get(final ColorComposite origComposite, final Mat origMat, int matCol, int matRow) {
		Color obg = origComposite.getBackGround();
		Color mbg = getMappedColor(obg);
		// Add alpha if not mapped to transparent
		if (!ColorTools.isTransparent(mbg) && !ColorTools.isTransparent(obg)) {
			// The original opacity is carried over only when neither side is transparent, e.g. an
			// original at opacity 0.4 mapped to opaque green gives green at 0.4.
			mbg = ColorTools.cloneWithAlpha(mbg, obg.getOpacity());
		}

		Color ofg = origComposite.getForeGround();
		Color mfg = getMappedColor(ofg);
		// Add alpha if not mapped to transparent
		if (!ColorTools.isTransparent(mfg) && !ColorTools.isTransparent(ofg)) {
			mfg = ColorTools.cloneWithAlpha(mfg, ofg.getOpacity());
		}

		ColorComposite mappedComposite = new ColorComposite(mbg, mfg);
		return mappedComposite.compose();
	}

	public byte[] getArr(final ColorComposite origCc, final Mat origMat, int matCol, int matRow) {
		final Color repColor = get(origCc, origMat, matCol, matRow);
		// A four-channel image gets BGRA bytes; any other channel count gets BGR.
		if (origMat.channels() == 4) {
			return ColorTools.getBgraArr(repColor);
		}
		return ColorTools.getBgrArr(repColor);
	}

	public Color getMappedColor(final Color orig) {
		// Returns the first key within RGB distance 0.02 in HashMap iteration order, so if several
		// keys are that close, which one wins is not defined; colors with no match pass through
		// unchanged.
		for (final Color mc : paletteMap.keySet()) {
			if (ColorTools.equalsRgb(mc, orig, 0.02, false)) {
				return paletteMap.get(mc);
			}
		}
		return orig;
	}

	HashMap<Color, Color> getPaletteMap() {
		return paletteMap;
	}

	public void put(final Color orig, final Color replace) {
		paletteMap.put(orig, replace);
	}

}
