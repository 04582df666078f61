/*
 * getLicenseLevel returns 3 when KeyChecker accepts the key for the app's licensing names, and
 * otherwise returns getLicenseLevelNoKey. This checker requires a key and reports 99 remaining
 * activations.
 */
package org.op.tools.app.license3;

import org.op.tools.app.IContext;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.app.license2.LicenseChecker;

public class LicenseCheckerActivation extends LicenseChecker {
	public LicenseCheckerActivation(IContext mainframe) {
		super(mainframe);
	}

	@Override
	public int getLicenseLevel(String key) {
		boolean validKey = new KeyChecker().isValidKey(getContext().getApp().getAppLicensingNames(), key);
		if (validKey) {
			return 3;
		}
		return getLicenseLevelNoKey();
	}

	/**
	 * Subclasses override this to grant a level without a valid key.
	 */
	protected int getLicenseLevelNoKey() {
		return 0;
	}

	@Override
	public int getRemainingActivations() {
		return 99;
	}

	@Override
	public boolean needsLicenseKey() {
		return true;
	}
}
