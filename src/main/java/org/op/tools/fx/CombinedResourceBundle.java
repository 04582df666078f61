package org.op.tools.fx;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * One bundle holding the keys of several bundles for one locale. Call load() before use; a key
 * found in more than one bundle takes the value of the later base name.
 */
public class CombinedResourceBundle extends ResourceBundle {
	private final String[] baseNames;
	private final Locale locale;
	private final HashMap<String, Object> values = new HashMap<>();

	public CombinedResourceBundle(String[] baseNames, Locale locale) {
		this.baseNames = baseNames;
		this.locale = locale;
	}

	/**
	 * Reads every base name for the locale and merges their keys. A missing base bundle throws
	 * MissingResourceException.
	 */
	public void load() {
		for (String name : baseNames) {
			ResourceBundle rb = ResourceBundle.getBundle(name, locale);
			for (String key : rb.keySet())
				values.put(key, rb.getObject(key));
		}
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	protected Object handleGetObject(String key) {
		return values.get(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(values.keySet());
	}
}
