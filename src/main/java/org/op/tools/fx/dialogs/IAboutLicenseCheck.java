/*
 * Callback the About dialog uses to check a license and request a key.
 */
package org.op.tools.fx.dialogs;

import javafx.scene.control.Labeled;

public interface IAboutLicenseCheck {
    
    public boolean checkLicense(Labeled control, boolean showErrors);
    
    public void showLicenseKeyInput(Runnable onDone);
    
}
