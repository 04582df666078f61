package org.op.tools.app;

/**
 * Key data handed to the IAppWrap on init.
 */
public interface IAppCustomKeyInfo {

	public String getKeySecret();

	public String getKeyVersion();

	public String getKeyId();
}
