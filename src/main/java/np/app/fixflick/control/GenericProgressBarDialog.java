/*
 * Pseudo-modal dialog that runs a RunnableProgress on a worker, shows its progress in a bar and
 * closes when the work ends. setRun must be called before init, which registers the progress
 * observer and starts the worker.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.observers.Delegs;
import org.op.tools.observers.RunnableProgress;

public class GenericProgressBarDialog extends PseudoModalDialog {

	@FXML
	public ProgressBar fxProgress;

	RunnableProgress rp  = null;

	public GenericProgressBarDialog(IContext ctx) {
		super(ctx);
	}

	private void handleProgress(int current, int total){
		// A zero total is ignored to avoid dividing by zero; otherwise current 3 of total 12 gives
		// 0.25.
		if (total == 0) return;
		double prog = (double)current / total;
		fxProgress.setProgress(prog);
	}

	@Override
	protected void init() {
		rp.addObserver(new Delegs.IntIntObserver() {
			@Override
			public void invoke(int current, int total) {
				handleProgress(current,total);
			}
		});
		FxTools.getInstance(getContext()).runInWorker(rp.getRunnable(), new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}
	@Override
	protected boolean isPreventCloseApp() {
		return true;
	}

	public void setRun(RunnableProgress r) {
		this.rp = r;
	}
}
