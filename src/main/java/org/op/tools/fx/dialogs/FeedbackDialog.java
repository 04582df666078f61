/*
 * Drives a feedback dialog with a five-star rating and a message box, opened through the static
 * feedback method. initialize loads the rating control from its own FXML into the grid. Send posts
 * the rating, the truncated message and a fixed check value to the app's feedback URL, then stores
 * the sent option. Never stores the opt-out option instead, and Not now only closes.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.Rating5Star;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

public class FeedbackDialog extends PseudoModalDialog2 {

    /**
     * These are option keys in AppOptionsStore, recording that feedback was sent or permanently
     * declined.
     */
    public static final int APPOPT_FEEDBACK_SENT = 54967433;
    public static final int APPOPT_FEEDBACK_NEVERSEND = 54967431;
    public static final String FXML = "/org/op/tools/fx/dialogs/FeedbackDialogFxml.fxml";
    
    @FXML public GridPane fxGridPane;
    @FXML public TextArea fxTxtMessage;
    private Rating5Star rating;
    
    public FeedbackDialog(IContext ctx) {
        super(ctx);
    }

    public static void feedback(IContext ctx, Stage parent) {
        // Loads the FXML and uses its controller as the dialog, shown with a localized title.
        FxRootControl fxrc = FxTools.getInstance(ctx).load(FXML);
        FeedbackDialog fbd = (FeedbackDialog)fxrc.controller;
        fbd.show(fxrc, JavaApplication.getLabel("cfbtellus"), true);
    }
    
    @Override
    protected void doWhenDialogOpen() {
        
    }
    
    @FXML
    public void fxHandleBtnNever() {
        AppOptionsStore.getInstance(getContext()).setOption(APPOPT_FEEDBACK_NEVERSEND, true);
        close();
    }
    
    @FXML
    public void fxHandleBtnNotNow() {
        close();
    }
    
    @FXML
    public void fxHandleBtnSend() {
        String url = getContext().getApp().getString("urlfeedback");
        HttpRequestHelper rh = new HttpRequestHelper(getContext());
        HttpPost postreq = (HttpPost)rh.GetRequest(url, true);
        HashMap<String, String> postparams = new HashMap<>();
        postparams.put("rating", String.valueOf(rating.getRating()));
        String msg = fxTxtMessage.getText();
        // The message goes through StringTools.truncate with a limit of 4000.
        postparams.put("msg", new StringTools(getContext()).truncate(msg, 4000));
        postparams.put("check", "FEEDBACK_CHECK_PLACEHOLDER");
        rh.setPostParams(postreq, postparams);
        // The response is ignored, and the sent option is stored once the request call returns.
        rh.executeRequest(postreq);
        AppOptionsStore.getInstance(getContext()).setOption(APPOPT_FEEDBACK_SENT, true);
        close();
    }
    
    @FXML
    public void initialize() {
        // initialize runs after FXML injection, so fxGridPane is available. add(root, 1, 0) places
        // the rating at column 1, row 0.
        FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/controls/Rating5StarFxml.fxml");
        rating = (Rating5Star)fxrc.controller;
        fxGridPane.add(fxrc.root, 1, 0);
    }
    
}
