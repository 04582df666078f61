package org.op.tools.app.license2;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * Abstract class to determine the available license usage.
 * This should implement a specific check for a specific license server for example.
 */
public abstract class LicenseChecker extends ContextOwner
{
  public LicenseChecker(IContext ctx) 
  {
    super(ctx);
  }
  
  public abstract int getLicenseLevel(String licenseKey);
  
  /**
   * will return the remaining activatinos on this computer.
   */
  public abstract int getRemainingActivations();

  /**
   * determines if this licensechecker needs a key to continue.
   * This may not activate the check, but only ask the key store if a key exists.
   */
  public abstract boolean needsLicenseKey();

}
