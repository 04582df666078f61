/*
 * A language entry made of a locale, a display name and an optional flag object. Sorting uses the
 * display name, while equals and hashCode use only the locale.
 */
package org.op.tools.app;

public class AppLanguage implements Comparable {
	
	public final String dispName;
	public final String locale;
	public final Object flag;

	public AppLanguage(String loc, String disp) {
		dispName = disp;
		locale = loc;
		flag = null;
	}

	public AppLanguage(String loc, String disp, Object flag) {
		dispName = disp;
		locale = loc;
		this.flag = flag;
	}

	@Override
	public int compareTo(Object other) {
		return dispName.compareTo(((AppLanguage)other).dispName);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		// Passing an object that is not an AppLanguage throws ClassCastException.
		return locale.equals(((AppLanguage)obj).locale);
	}

	@Override
	public int hashCode() {
		return locale.hashCode();
	}
}
