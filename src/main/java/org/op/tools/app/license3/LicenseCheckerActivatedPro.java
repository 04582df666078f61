/*
 * Keeps the keyless behaviour and activation count of LicenseCheckerActivatedLite and only raises
 * the reported level to 4.
 */
package org.op.tools.app.license3;

import org.op.tools.app.IContext;

public class LicenseCheckerActivatedPro extends LicenseCheckerActivatedLite {
	public LicenseCheckerActivatedPro(IContext mainframe) {
		super(mainframe);
	}

	@Override
	public int getLicenseLevel(String key) {
		return 4;
	}
}
