/*
 * Dialog controller with close, contact and review buttons; review opens the link from
 * FxAppAskReview in the system browser. Contact and review close the dialog only when they
 * succeed, and a failure is logged with the dialog left open.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;

import np.app.fixflick.FxAppAskReview;

import org.op.tools.app.IContext;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.ui.SystemBrowser;

public class AskForReview extends PseudoModalDialog2 {
	
	public AskForReview(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void doWhenDialogOpen() {}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	@FXML
	public void fxHandleBtnContact() {
		try {
			new ContactUs(getContext()).contact(dialogStage);
			close();
		} catch (Exception ex) {
			log(ex);
		}
	}

	@FXML
	public void fxHandleBtnReview() {
		try {
			String link = new FxAppAskReview(getContext()).getLink();				
			SystemBrowser.navigate(getContext(), link);
			close();
		} catch (Exception ex) {
			log(ex);
		}
	}

}
