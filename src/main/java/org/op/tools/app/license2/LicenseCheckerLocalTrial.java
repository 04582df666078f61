/*
 * A trial license checker that never needs a key, reports level 0 and always returns 99 remaining
 * activations.
 */
package org.op.tools.app.license2;

import org.op.tools.app.IContext;

public class LicenseCheckerLocalTrial extends LicenseChecker
{
  public LicenseCheckerLocalTrial(IContext ctx) 
  {
    super(ctx);
  }
  
	@Override
	public int getLicenseLevel(final String licenseKey) 
	{
		// Every key, including null, gets level 0.
		return 0;
	}

	@Override
	public int getRemainingActivations() 
	{
		// fixes trial activations on computer
		return 99;
	}

	@Override
	public boolean needsLicenseKey() {
		return false;
	}

}
