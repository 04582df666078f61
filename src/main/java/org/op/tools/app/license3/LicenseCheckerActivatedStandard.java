/*
 * Same keyless checker as LicenseCheckerActivatedLite, except getLicenseLevel returns 4 for any
 * key, including null.
 */
package org.op.tools.app.license3;

import org.op.tools.app.IContext;

public class LicenseCheckerActivatedStandard extends LicenseCheckerActivatedLite {
	public LicenseCheckerActivatedStandard(IContext mainframe) {
		super(mainframe);
	}

	@Override
	public int getLicenseLevel(String key) {
		return 4;
	}
}
