/*
 * Runs a dialog where the user enters a license key and sees whether it is valid. When the dialog
 * opens, the text field is filled from option slot 0. Each text change trims the text, saves it
 * back to slot 0, clears the result display and starts a check. checkKey is handed to the worker
 * helper as the work and handleKeyChecked as the follow-up. The validKey field carries the result
 * from the first runnable to the second. A separate handler opens a "get key" link taken from the
 * labels, or else from the app's buylink property.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.misc.StringTools;

public class LicenseKeyDialog extends PseudoModalDialog2 {
	
	/*
	 * UI
	 */
	private final Image imgOk=new Image(AppFace.get().getImageResource("small_ok.png").toExternalForm());
	private final Image imgError=new Image(AppFace.get().getImageResource("small_error.png").toExternalForm());
	
	@FXML public Label fxLblValid;
	@FXML public TextField fxTxtKey;	
	@FXML public ImageView fxImgValid;
	
	/*
	 * Members
	 */
	private boolean validKey = false;
	
	/*
	 * Create
	 */
	public LicenseKeyDialog(IContext ctx) {
		super(ctx);
	}
	
	private void checkKey() {
		KeyChecker kc=new KeyChecker();
		
		String appnames[]=getContext().getApp().getAppLicensingNames();
		String key=fxTxtKey.getText();
		// An empty names array skips the loop, so validKey keeps whatever the previous check left.
		String[] ss=appnames;
		// only the first licensing name is checked
		for(String appname:ss) {			
			// A special or promo key counts as valid for any app name and also records the current
			// app version in option 62.
			if(kc.isSpecialOrPromoLicense(getContext().getApp(),key)) {
				validKey=true;
				AppOptionsStore.getInstance(getContext()).setOption(62,getContext().getApp().getAppDesc().appVersion);
			} else {			
				validKey=kc.isValidKey(new String[]{appname},key);
			}
			break;
		}
	}
	
	@Override
	protected void doWhenDialogOpen() {
		initKey();
	}
	
	@FXML
	public void fxHandleBtnClose() {
		close();
	}
	
	@FXML
	public void fxHandleGetKey() {
		String getKeyUrl=JavaApplication.getLabel("linkgetkey");
		// The label link takes precedence; the buylink property is only the fallback, and when
		// both are empty nothing is opened.
		if(!new StringTools(getContext()).isEmpty(getKeyUrl)) {
			FxBrowser.navigate(getContext(),getKeyUrl);
		} else {			
			getKeyUrl=getContext().getApp().getPropertyString("buylink");							
			if(!new StringTools(getContext()).isEmpty(getKeyUrl)) {				
				FxBrowser.navigate(getContext(),getKeyUrl);
			}
		}
	}
	
	private void handleKeyChecked() {
		if(validKey) {
			fxLblValid.setText(JavaApplication.getLabel("keyvalid"));
			fxImgValid.setImage(imgOk);
		} else {
			fxLblValid.setText(JavaApplication.getLabel("keyinvalid"));
			fxImgValid.setImage(imgError);
		}
	}
	
	private void handleKeyTextChanged() {		
		// For example, " ABC " is rewritten to "ABC" and the method returns; the save and the
		// check then happen only on the re-fired pass with the clean text.
		String trimmed=fxTxtKey.getText().trim();
		if(!trimmed.equals(fxTxtKey.getText())) {
			// setting the trimmed text fires this listener again
			fxTxtKey.setText(trimmed);
			return;
		}		
		// The key is saved on every edit before it is validated, so invalid keys are stored as
		// well.
		AppOptionsStore.getInstance(getContext()).setOption(0,fxTxtKey.getText());
		fxLblValid.setText("");
		
		// Start Check
		startCheckKey();
	}
	
	@FXML
	public void initialize() {
		
		// Input Text
		fxTxtKey.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable,String oldValue,String newValue) {
				handleKeyTextChanged();
			}
		});
	}
	
	private void initKey() {
		String key=AppOptionsStore.getInstance(getContext()).getOption(0);
		// A missing stored key shows as empty text; when the stored key differs from the field's
		// current text, the change listener fires and starts a check.
		if(key==null) { key=""; }
		fxTxtKey.setText(key);
	}
	
	private void startCheckKey() {
		
		// The old result is cleared while the new check runs, so a stale valid or invalid mark
		// never stays next to edited text.
		fxLblValid.setText("");
		fxImgValid.setImage(null);
		
		FxTools.getInstance(getContext()).runInWorker(new Runnable() {
			@Override
			public void run() {
				checkKey();
			}
		}, new Runnable() {
			@Override
			public void run() {
				handleKeyChecked();
			}
		});
	}
}
