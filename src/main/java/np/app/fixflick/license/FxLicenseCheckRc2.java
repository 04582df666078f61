/*
 * Implements IAboutLicenseCheck with no effect: checkLicense always returns false without touching
 * the label, and showLicenseKeyInput neither opens a dialog nor runs runOnClose.
 */
package np.app.fixflick.license;

import javafx.scene.control.Labeled;

import org.op.tools.fx.dialogs.IAboutLicenseCheck;

public class FxLicenseCheckRc2 implements IAboutLicenseCheck {
  public FxLicenseCheckRc2() {
  }

  @Override
  public boolean checkLicense(final Labeled show, final boolean showIfActivated) {
    return false;
  }

  @Override
  public void showLicenseKeyInput(Runnable runOnClose) {
  }
}
