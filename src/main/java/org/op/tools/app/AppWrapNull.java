/*
 * An IAppWrap that does nothing: init and shutDown are empty, check returns 0 (IAppWrap.OK), and
 * there is no crash handler. createAppWrap in JavaApplication passes it to InstanceByName as the
 * fallback instance.
 */
package org.op.tools.app;

public class AppWrapNull implements IAppWrap {

	@Override
	public void init(String baseFolder, String prodId, String prodVersion, String prodName, String appRegFix, String lang, String keySecret, String keyVersion,
			String keyId) {
	}

	@Override
	public void shutDown() {
	}

	@Override
	public int check() { return 0; }

	@Override
	public ICrashHandler getCustomCrashHandler() {
		return null;
	}

}
