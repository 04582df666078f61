/*
 * Drives a dialog that shows a stack-trace text with an error icon and a report button. When no
 * custom crash handler is configured, reporting posts the text to the app's error URL. Otherwise
 * the text goes to the custom handler. Only the HTTP path closes the dialog afterwards.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.IContext;
import org.op.tools.app.ICrashHandler;
import org.op.tools.app.JavaApplication;
import org.op.tools.web.HttpRequestHelper;

public class ExceptionDialog extends PseudoModalDialog2 {

    public static final String FXML = "/org/op/tools/fx/dialogs/ExceptionDialogFxml.fxml";
    
    @FXML public ImageView fxImg;
    @FXML public TextArea fxTxtErr;
    @FXML public Button fxBtnResport;
    
    String stackTrace = "";
    
    public ExceptionDialog(IContext ctx) {
        super(ctx);
        
    }
    
    @Override
    protected void doWhenDialogOpen() {
        fxImg.setImage(AlertDialog.IMG_ERROR);
        fxTxtErr.setText(stackTrace);
    }
    
    @FXML
    public void fxHandleBtnOk() {
        close();
    }
    
    @FXML
    public void fxHandleBtnReport() {
        if(report()) {
            close();
        }
    }
    
    private boolean report() {
        JavaApplication app = getContext().getApp();
        ICrashHandler cch = app.getFace().getAppWrap().getCustomCrashHandler();
        if(cch == null) {
            String url = app.getString("urlerror");
            String err = stackTrace;
            HttpRequestHelper rh = new HttpRequestHelper(getContext());
            HttpPost postreq = (HttpPost)rh.GetRequest(url, true);
            HashMap<String, String> postparams = new HashMap<>();
            // Every "Data:" in the text becomes "D_TA:" before posting. The server response is
            // only logged, so report returns true whatever it contains.
            err = err.replace("Data:", "D_TA:");
            postparams.put("error", err);
            rh.setPostParams(postreq, postparams);
            String resp = rh.executeRequest(postreq);
            log(resp);
            return true;
        }
        else {
            cch.handleCrash(stackTrace);
        }
        return false;
    }
    
    /**
     * Must be called before opening, because doWhenDialogOpen copies stackTrace into the text
     * area.
     */
    public void setData(String msg){
        this.stackTrace = msg;
    }
    
}
