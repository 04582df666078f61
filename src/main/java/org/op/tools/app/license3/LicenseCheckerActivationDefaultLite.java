/*
 * Key-checking checker whose level without a valid key is 2 instead of 0; a valid key still gives
 * 3.
 */
package org.op.tools.app.license3;

import org.op.tools.app.IContext;

public class LicenseCheckerActivationDefaultLite extends LicenseCheckerActivation {

	public LicenseCheckerActivationDefaultLite(IContext mainframe) {
		super(mainframe);
	}

	@Override
	protected int getLicenseLevelNoKey() {
		return 2;
	}
}
