/*
 * Root and desktop share one LoggingContext with a null id, while getSession returns a new one on
 * every call.
 */
package org.op.tools.app;

public class ContextFactory {
	private static final LoggingContext ROOT = new LoggingContext(null);
	
	public static IContext getDesktop() {
		return ROOT;
	}

	public static IContext getRoot() {
		return ROOT;
	}

	public static IContext getSession(String id) {
		return new LoggingContext(id);
	}
}
