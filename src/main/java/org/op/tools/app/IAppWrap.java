/*
 * Contract for an application wrapper that is initialized with product, language and key data,
 * then checked and shut down. The int constants sit beside check, and AppWrapNull's check returns
 * OK.
 */
package org.op.tools.app;

public interface IAppWrap {

	public void init(String baseFolder, String prodId, final String prodVersion, String prodName, String appRegFix,
			String lang, String keySecret, String keyVersion, String keyId);

	public int check();

	public void shutDown();

	public static final int OK = 0;
	public static final int ACTION_CLOSE = 1;
	public static final int ACTION_RESTART = 2;

	public ICrashHandler getCustomCrashHandler();
}
