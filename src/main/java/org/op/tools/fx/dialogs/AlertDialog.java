/*
 * Drives a message dialog whose buttons and icon depend on a type code. The type is set through
 * setData or setDataInfoExt before the dialog is shown. On open, doWhenDialogOpen removes the
 * buttons that type does not use and picks the matching icon. Each button handler records a
 * RESPONSE_ code and closes, and callers read it through getResponse. The info-extended type
 * relabels the cancel button and can queue a callback when it is pressed.
 */
package org.op.tools.fx.dialogs;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;

public class AlertDialog extends PseudoModalDialog2 {

    /**
     * Response codes are 0, 1, 4 and 5, not contiguous. response starts as RESPONSE_CANCEL, so
     * closing without any button handler reads as cancel.
     */
    public static final int RESPONSE_OK = 1;
    public static final int RESPONSE_CANCEL = 0;
    public static final int RESPONSE_YES = 4;
    public static final int RESPONSE_NO = 5;
    
    public static final int TYPE_INFO = 0;
    public static final int TYPE_WARN = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_QUESTION = 3;
    public static final int TYPE_INFO_EXT = 4;
    public static final int TYPE_YESNOCANCEL = 5;
    
    @FXML public Label fxLblMessage;
    @FXML public Button fxBtnOk;
    @FXML public Button fxBtnCancel;
    @FXML public Button fxBtnYes;
    @FXML public Button fxBtnNo;
    @FXML public HBox fxHboxBtn;
    @FXML public ImageView fxImg;
    
    public static final String FXML = "/org/op/tools/fx/dialogs/AlertDialogFxml.fxml";
    
    /**
     * Loaded once at class initialisation and shared. ExceptionDialog also uses IMG_ERROR.
     */
    public static Image IMG_ERROR = new Image(AlertDialog.class.getResourceAsStream("/images/icon_error_red.png"));
    public static Image IMG_INFO = new Image(AlertDialog.class.getResourceAsStream("/images/icon_info.png"));
    public static Image IMG_WARN = new Image(AlertDialog.class.getResourceAsStream("/images/icon_warning.png"));
    public static Image IMG_ASK = new Image(AlertDialog.class.getResourceAsStream("/images/icon_question.png"));
    
    private int response = RESPONSE_CANCEL;
    String message = "";
    int type = TYPE_INFO;
    
    String infoExtCancelBtnTxt = null;
    Runnable infoExtCancelBtnRun = null;
    
    public AlertDialog(IContext ctx) {
        super(ctx);
    }
    
    @Override
    protected void doWhenDialogOpen() {
        fxLblMessage.setText(message);
        
        // Buttons left per type: INFO, WARN and ERROR keep only OK. QUESTION and INFO_EXT keep OK
        // and Cancel. YESNOCANCEL keeps Yes, No and Cancel.
        if(type == TYPE_INFO || type == TYPE_ERROR || type == TYPE_WARN) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxBtnCancel);
        }
        
        if(type == TYPE_INFO_EXT) {
            // String.valueOf turns a null label into the text "null" rather than throwing.
            fxBtnCancel.setText(String.valueOf(infoExtCancelBtnTxt));
        }
        if(type != TYPE_YESNOCANCEL) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxBtnYes);
            FxTools.getInstance(getContext()).removeNodeFromParent(fxBtnNo);
        }
        else {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxBtnOk);
        }
        
        fxImg.setImage(getImage());
    }
    
    @FXML
    public void fxHandleBtnCancel() {
        response = RESPONSE_CANCEL;
        if(type == TYPE_INFO_EXT && infoExtCancelBtnRun != null) {
            // Platform.runLater queues the callback, so it runs after this handler and close()
            // have returned.
            Platform.runLater(infoExtCancelBtnRun);
        }
        close();
    }
    
    @FXML
    public void fxHandleBtnNo() {
        response = RESPONSE_NO;
        close();
    }
    
    @FXML
    public void fxHandleBtnOk() {
        response = RESPONSE_OK;
        close();
    }
    
    @FXML
    public void fxHandleBtnYes() {
        response = RESPONSE_YES;
        close();
    }
    
    /**
     * A type code outside the six constants yields a null image.
     */
    private Image getImage() {
        switch(type) {
        case TYPE_ERROR:
            return IMG_ERROR;
        case TYPE_INFO:
        case TYPE_INFO_EXT:
            return IMG_INFO;
        case TYPE_WARN:
            return IMG_WARN;
        case TYPE_QUESTION:
        case TYPE_YESNOCANCEL:
            return IMG_ASK;
        }
        return null;
    }

    public int getResponse() {
        return response;
    }
    
    public void setData(int type, String msg) {
        this.message = msg;
        this.type = type;
    }
    
    /**
     * Sets the type to TYPE_INFO_EXT itself, so no separate setData call is needed.
     */
    public void setDataInfoExt(String msg, String cancelTxt, Runnable cancelRun  ) {
        this.type = TYPE_INFO_EXT;
        this.message = msg;
        this.infoExtCancelBtnTxt = cancelTxt;
        this.infoExtCancelBtnRun = cancelRun;
    }
    
}
