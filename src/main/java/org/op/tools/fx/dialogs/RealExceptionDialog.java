/*
 * Shows an error message or stack trace and lets the user report it. setData must run before the
 * dialog opens, because doWhenDialogOpen reads its flags. The flags decide whether the text goes
 * in a text area or a plain label and whether the report button stays. Reporting posts the text to
 * an error URL, or hands it to the application's custom crash handler when one is set.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.IContext;
import org.op.tools.app.ICrashHandler;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.web.HttpRequestHelper;

public class RealExceptionDialog extends RealModalDialog
{

    public static final String FXML = "/org/op/tools/fx/dialogs/RealExceptionDialogFxml.fxml";

    @FXML
    public ImageView fxImg;

    @FXML
    public TextArea fxTxtErr;

    @FXML
    public Label fxLbl;

    @FXML
    public Button fxBtnReport;

    String stackTrace = "";

    private boolean canSend = true;
    private boolean showStack = true;

    public RealExceptionDialog(IContext ctx)
    {
        super(ctx);
    }

    @Override
    protected void doWhenDialogOpen()
    {
        fxImg.setImage( AlertDialog.IMG_ERROR );

        // Without the stack view, the text area is removed, the message goes to the label and the
        // stage height is set to 200.
        if ( showStack )
        {
            fxTxtErr.setText( stackTrace );
        }
        else
        {
            FxTools.getInstance(getContext()).removeNodeFromParent( fxTxtErr );
            fxLbl.setText( stackTrace );
            dialogStage.setHeight( 200 );
        }

        if ( !canSend )
        {
            FxTools.getInstance(getContext()).removeNodeFromParent( fxBtnReport );
        }
    }

    @FXML
    public void fxHandleBtnOk()
    {
        close();
    }

    @FXML
    public void fxHandleBtnReport()
    {
        // The dialog closes only when report returns true, which happens after an HTTP post; with
        // a custom crash handler it stays open.
        if ( report() )
        {
            close();
        }
    }

    private boolean report()
    {
        JavaApplication app = getContext().getApp();
        ICrashHandler cch = app.getFace().getAppWrap().getCustomCrashHandler();
        if ( cch == null )
        {
            // Default path: posts the message as the 'error' parameter to the URL from the app's
            // 'urlerror' string, with each 'Data:' rewritten to 'D_TA:'. It then logs the server
            // response and returns true.
            String url = app.getString( "urlerror" );
            String err = stackTrace;
            HttpRequestHelper rh = new HttpRequestHelper(getContext());

            HttpPost p = (HttpPost) rh.GetRequest( url, true );
            HashMap<String, String> postparams = new HashMap<>();
            err = err.replace( "Data:", "D_TA:" );
            postparams.put( "error", err );
            rh.setPostParams( p, postparams );
            String resp = rh.executeRequest( p );
            getContext().log( resp );
            return true;
        }
        else
        {
            cch.handleCrash( stackTrace );
        }

        return false;
    }

    public void setData( String msg, boolean canSend, boolean showStack )
    {
        stackTrace = msg;
        this.canSend = canSend;
        this.showStack = showStack;
    }
}
