/*
 * Controller for the speed pop-over. setJob hands the two HBoxes and the job to a
 * ListSpeedFpsHelper. The reset button copies the job's own fps into the output settings. setJob
 * must run before the reset handler, which dereferences job.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;

public class PopOverSpeed extends ContextOwner implements IPopOverCloseable {
	@FXML
	public Button fxBtnOk;
	@FXML
	public HBox fxHboxSpeed;
	@FXML
	public HBox fxHboxFps;

	ListSpeedFpsHelper listhelp=null;
	Job job=null;
	
	public PopOverSpeed(IContext ctx) {
		super(ctx);
	}

	@Override
	public void closePopOver() {
	}

	@FXML
	public void fxHandleBtnResetFps() {
		// Resets output fps to the job's source fps, for example 29.97 back to 29.97 after a
		// change.
		double fps=job.getFps();
		job.getOutputSettings().setOutFps(fps);
	}
	
	

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	@Override
	public Button getCancelButton() {
		return null;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnOk;
	}
	

	@Override
	public boolean isNoArrow() {
		return false;
	}
	
	
	public void setJob(Job j) {
		this.job=j;
		listhelp=new ListSpeedFpsHelper(fxHboxSpeed, fxHboxFps, job, null);
	}


	
}
