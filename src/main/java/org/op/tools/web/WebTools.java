package org.op.tools.web;

import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Small web helpers.
 */
public class WebTools {

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$");

	/**
	 * Reads the rest of the entity's content so its connection can be reused. Null-safe, errors
	 * are ignored.
	 */
	public static void consume(HttpEntity entity) {
		EntityUtils.consumeQuietly(entity);
	}

	/**
	 * A plain syntax check: one "@", no blanks, and a domain with at least one dot.
	 */
	public static boolean isValidEmailAddress(String address) {
		return address != null && EMAIL.matcher(address.trim()).matches();
	}
}
