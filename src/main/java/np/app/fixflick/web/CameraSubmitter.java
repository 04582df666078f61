/*
 * Sends calibration data for chosen cameras to a web endpoint. The public submit first joins each
 * camera's calibration XML into one text block, then opens an input dialog with a required name
 * field and the prefilled XML. On OK with a non-empty name, the private submit posts the name and
 * XML as form fields to the URL stored under URL_ID_SUBMITCAM, and then an info dialog is shown.
 */
package np.app.fixflick.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;

import np.app.fixflick.usercalib.UserCameras;

import org.apache.http.client.methods.HttpPost;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

public class CameraSubmitter extends ContextOwner {
    /**
     * Key of the app string that holds the submission URL.
     */
    public static final String URL_ID_SUBMITCAM = "urlsubmitcam";
    public CameraSubmitter(IContext ctx) {
        super(ctx);
    }

    /**
     * Each camera is looked up with an empty second argument and its XML is appended with a BR
     * separator; a camera that throws is logged and left out, so an empty list or all failures
     * yield an empty string.
     */
    private String getCamsXml(IContext ctx, List<String> camNames) {
        UserCameras uc=new UserCameras(getContext());
        String t="";
        for (String camName : camNames) {
            try {
                Camera c=CameraLibrary.getInstance(ctx).getCamera(camName,"");
                String xml=uc.getXml(camName,c.getCalibData());
                StringTools st=new StringTools(getContext());
                t+=xml+st.BR;
            } catch (Exception ex) {
                getContext().getApp();
                log(ex);
            }
        }
        return t;
    }       
    
    private void showDialog(Stage parent,final String xml) {
        final String nameLabel=JavaApplication.getLabel("ccamsub1");
        final String xmlLabel=JavaApplication.getLabel("ccamsub2");
        List<InputDescriptor> inputs=new ArrayList<>();
        inputs.add(new InputDescriptor(0,nameLabel,true,"",true));
        inputs.add(new InputDescriptor(1,xmlLabel,true,xml,false));
        FxDialogs.getInstance(getContext()).input(JavaApplication.getLabel("ccamsub3"),inputs,new InputDialogOkHandler() {
            @Override
            public void handleOkResponse(HashMap<String, String> responses) {
                // A null response map does nothing.
                if(responses!=null) {
                    // Responses map label text to the entered value, so the name is read back by
                    // nameLabel.
                    String inName=responses.get(nameLabel);
                    // An empty name shows an error and sends nothing.
                    if(inName.length()==0) {
                        FxDialogs.getInstance(getContext()).error(JavaApplication.getLabel("ccamsub4"),nameLabel);
                    } else {
                        submit(inName,xml);
                        FxDialogs.getInstance(getContext()).info(JavaApplication.getLabel("ccamsub5"),JavaApplication.getLabel("ccamsub6"));                        
                    }
                } 
            }
        },-1);
    }
    
    public void submit(Stage parent,List<String> camNames) {
        String xml=getCamsXml(getContext(),camNames);
        showDialog(parent, xml);        
    }
    
    /**
     * The message is the name, two BR separators, then the XML, cut to 4000 characters, sent as
     * the msg field alongside a fixed check field.
     */
    private void submit(String msg,String xml) {
        String url=getContext().getApp().getString(URL_ID_SUBMITCAM);
        HttpRequestHelper rh=new HttpRequestHelper(getContext());
        // The cast assumes that the true flag makes GetRequest return a POST request.
        HttpPost postreq=(HttpPost)rh.GetRequest(url,true);
        HashMap<String,String> postparams=new HashMap<>();
        String msgText=msg+new StringTools(getContext()).BR+new StringTools(getContext()).BR+xml;
        msgText=new StringTools(getContext()).truncate(msgText,4000);
        postparams.put("msg",msgText);
        postparams.put("check","SUBMIT_CHECK_TOKEN");
        rh.setPostParams(postreq,postparams);
        rh.executeRequest(postreq);
    }    
    
}
