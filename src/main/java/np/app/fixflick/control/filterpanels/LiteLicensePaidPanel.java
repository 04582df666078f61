/*
 * Panel offering buy and reset actions for a job's license state. setJob stores the job and
 * disables the reset button unless the license checker reports that the job can be fixed. The
 * reset handler asks the checker to fix the stored job, and buy delegates to LicenseCheckUi.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.LicenseCheckUi;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.job.JobLiteLicenseChecker;

public class LiteLicensePaidPanel extends ContextOwner {
	@FXML
	public Button fxBtnReset;
	@FXML
	public Pane fxHbLiteLicensePaid;

	private Job job = null;
	
	public LiteLicensePaidPanel(IContext ctx) {
		super(ctx);
	}

	public void fxHandleBtnBuy() {
		new LicenseCheckUi(getContext()).handleBuyButton();
	}

	public void fxHandleBtnReset() {
		JobLiteLicenseChecker.getInstance(getContext()).doFix(job);
	}

	public void setJob(Job jm) {
		this.job = jm;
		// With a null job the reset button keeps its previous disabled state.
		if (job != null) {
			fxBtnReset.setDisable(!JobLiteLicenseChecker.getInstance(getContext()).canFix(job));
		}
	}

}
