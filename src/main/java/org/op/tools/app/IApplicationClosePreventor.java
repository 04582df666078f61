package org.op.tools.app;

/**
 * Something that must finish its pending work before the application closes.
 */
public interface IApplicationClosePreventor {

	/**
	 * Blocks until the pending work is done (or given up).
	 */
	public void waitForFinish();
}
