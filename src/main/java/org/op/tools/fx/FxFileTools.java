/*
 * Builds file-chooser patterns from bare extensions given without dots.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

public class FxFileTools {

	/**
	 * Example: {"png","jpg"} gives "*.png, *.jpg" after the trailing ", " is trimmed; an empty
	 * array gives "".
	 */
	public static String getExtensionFilterDisplay(String[] exts) {
		String s = "";
		for (String ext : exts)
			s += "*." + ext + ", ";
		if (s.length() > 2)
			s = s.substring(0, s.length() - 2);
		return s;
	}

	/**
	 * Each extension is added twice, in lower and upper case. For example, {"Png"} gives
	 * ["*.png","*.PNG"]; other mixed-case spellings are not listed.
	 */
	public static List<String> getExtensionFilterList(String[] exts) {
		List<String> list = new ArrayList<>();
		for (String ext : exts) {
			list.add("*." + ext.toLowerCase());
			list.add("*." + ext.toUpperCase());
		}
		return list;
	}
}
