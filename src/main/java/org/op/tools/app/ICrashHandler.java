package org.op.tools.app;

/**
 * Custom handling of a crash report, supplied by an IAppWrap.
 */
public interface ICrashHandler {

	public void handleCrash(String stackTrace);
}
