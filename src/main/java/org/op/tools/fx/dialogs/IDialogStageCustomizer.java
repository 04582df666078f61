/*
 * Hook that receives a dialog's Stage so it can be adjusted.
 */
package org.op.tools.fx.dialogs;

import javafx.stage.Stage;

public interface IDialogStageCustomizer {

    public void customize(Stage dialogStage);
    
}
