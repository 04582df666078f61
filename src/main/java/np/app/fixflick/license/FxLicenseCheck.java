/*
 * Decides which license status a JavaFX label shows, and opens the license key dialog when a key
 * is needed. The checker class is named by the app property "lcc" and created through
 * InstanceByName, with a LicenseCheckerActivation passed in. checkLicense tries four tests in
 * order and acts on the first that matches: no key needed, a special or promo key stored as option
 * 0, a beta build, then the key's license level. If none matches, it shows "DEMO". All label
 * updates are posted to the UI thread through FxTools.
 */
package np.app.fixflick.license;

import javafx.scene.control.Labeled;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.LicenseKeyDialog;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.app.license2.LicenseChecker;
import org.op.tools.app.license3.LicenseCheckerActivation;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.IAboutLicenseCheck;
import org.op.tools.general.InstanceByName;

public class FxLicenseCheck extends ContextOwner implements IAboutLicenseCheck {
  /**
   * Each call makes a new lookup by class name. The app must be an FxApp, or the cast throws
   * ClassCastException.
   */
  public static LicenseChecker getLicenseChecker(IContext ctx) {
    String classname = ((FxApp) ctx.getApp()).getPropertyString("lcc");
    Object instance = InstanceByName.getInstance(ctx, classname, new LicenseCheckerActivation(ctx));
    return (LicenseChecker) instance;
  }
  public FxLicenseCheck(IContext ctx) {
    super(ctx);
  }

  @Override
  public boolean checkLicense(final Labeled show, final boolean showIfActivated) {
    if (getLicenseChecker(getContext()).needsLicenseKey() == false) {
      showIsActivated(show, showIfActivated);
      return true;
    }
    String key = AppOptionsStore.getInstance(getContext()).getOption(0);
    if (new KeyChecker().isSpecialOrPromoLicense(getContext().getApp(), key)) {
      showIsActivated(show, showIfActivated);
      return true;
    }

    LicenseChecker lc = getLicenseChecker(getContext());
    // A beta build is shown as a disabled "BETA" label before the key's level is checked.
    if (getContext().getApp().isBetaVersion()) {
      showText(show, "BETA", true);
      return true;
    }
    // Any level other than 0 or 1 counts as activated. A key at level 0 or 1 falls through to the
    // enabled "DEMO" label.
    if (lc.getLicenseLevel(key) != 0 && lc.getLicenseLevel(key) != 1) {
      showIsActivated(show, showIfActivated);
      return true;
    }
    showText(show, "DEMO", false);
    return true;
  }

  /**
   * When showIfActivated is false, the label is cleared instead of showing the "activated" text.
   */
  protected void showIsActivated(final Labeled show, final boolean showIfActivated) {
    FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
      public void run() {
        if (showIfActivated) {
          String label = JavaApplication.getLabel("activated");
          show.setText(label);
        } else {
          show.setText("");
        }
      }
    });
  }

  @Override
  public void showLicenseKeyInput(Runnable runOnClose) {
    // When no key is needed, no dialog opens and runOnClose is never run.
    if (getLicenseChecker(getContext()).needsLicenseKey()) {
      FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("LicenseKeyDialog"));
      final LicenseKeyDialog lkd = (LicenseKeyDialog) fxrc.controller;
      lkd.show(fxrc, JavaApplication.getLabel("lickey"), true, runOnClose);
    }
  }

  protected void showText(final Labeled control, final String text, final boolean disable) {
    FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
      public void run() {
        control.setDisable(disable);
        control.setText(text);
      }
    });
  }
}
