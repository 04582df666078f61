/*
 * Adapts PseudoModalDialog for FXML controllers: init forwards to doWhenDialogOpen, closing the
 * app is never blocked, and the main stage is kept for subclasses.
 */
package org.op.tools.fx.dialogs;

import javafx.fxml.FXML;
import javafx.stage.Stage;

import org.op.tools.app.IContext;
import org.op.tools.fx.JavaFxApplication;

public abstract class PseudoModalDialog2 extends PseudoModalDialog
{
    /**
     * Resolved when the dialog object is built, so this holds the main stage as it was at
     * construction time.
     */
    protected Stage dialogStage = ((JavaFxApplication) getContext().getApp()).getMainStage();

    public PseudoModalDialog2(IContext ctx)
    {
        super(ctx);
    }

    protected abstract void doWhenDialogOpen();

    @FXML
    public void fxHandleBtnMinimize()
    {
    }

    @Override
    protected void init()
    {
        doWhenDialogOpen();
    }

    protected boolean isPreventCloseApp()
    {
        return false;
    }

    protected boolean isShowCloseButton()
    {
        return true;
    }
}
