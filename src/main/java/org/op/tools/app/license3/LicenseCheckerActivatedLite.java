/*
 * A license checker that never asks for a key, reports level 2 whatever key is passed, and reports
 * 99 remaining activations; the Pro and Standard checkers extend it.
 */
package org.op.tools.app.license3;

import org.op.tools.app.IContext;
import org.op.tools.app.license2.LicenseChecker;

public class LicenseCheckerActivatedLite extends LicenseChecker {
	public LicenseCheckerActivatedLite(IContext mainframe) {
		super(mainframe);
	}

	@Override
	public int getLicenseLevel(String key) {
		return 2;
	}

	@Override
	public int getRemainingActivations() {
		return 99;
	}

	@Override
	public boolean needsLicenseKey() {
		return false;
	}
}
