/*
 * Pseudo-modal dialog whose init runs the Runnable given to setRun in a worker through FxTools and
 * closes itself when that work ends, so setRun must come before init.
 */
package np.app.fixflick.control;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;

public class SimpleProgress extends PseudoModalDialog {
	Runnable r=null;
	public SimpleProgress(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void init() {
		FxTools.getInstance(getContext()).runInWorker(r, new Runnable() {
			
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
	
	public void setRun(Runnable r) {
		this.r=r;
	}

}
