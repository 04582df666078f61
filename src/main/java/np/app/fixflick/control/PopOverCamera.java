/*
 * Popover controller for choosing the job's camera. setJob fills the choice box, binds it two ways
 * to the job's camera property and wires the OK button. closePopOver removes that binding. On OK,
 * fisheye correction stays on only if it was already on and the chosen camera is not unknown.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;

import org.controlsfx.control.PopOver;
import org.op.opencv.profile.Camera;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFisheye;

public class PopOverCamera extends ContextOwner implements IPopOverCloseable{
	@FXML public ChoiceBox<String> fxCbCamera;
	@FXML public Button fxBtnOk;
	Job job = null;
	public PopOverCamera(IContext ctx) {
		super(ctx);
	}

	private void bind() {
		if (null != this.job) {
			PropertyBinding.bindBidirectional(fxCbCamera.valueProperty(), job.metaProps.camera);
		}
	}

	@Override public void closePopOver() {
		this.unbind();
	}
	@Override public PopOver.ArrowLocation getArrowLocation() {return PopOver.ArrowLocation.LEFT_CENTER;}
	@Override public Button getCancelButton() {return null;}
	@Override public Button getCloseButton() {return this.fxBtnOk;}
	@Override public boolean isNoArrow() {return false;}

	public void setJob(Job j) {
		this.job = j;
				
		new ListCamerasHelper(getContext()).initCamerasList(fxCbCamera, j);
		this.bind();
		fxBtnOk.setOnAction(new EventHandler<ActionEvent>(){
			@Override public void handle(ActionEvent event) {
				JobPartFisheye jpf = job.getJobParts().getFisheye();
				// Example: fisheye on with the unknown camera is turned off; fisheye off stays off
				// whatever camera is chosen.
				boolean value = jpf.isEnabled()&&!Camera.UNKNOWN.equals(job.metaProps.camera.get());
				jpf.setEnabled(value);
			}
		});
	}

	/**
	 * Unbinds the same pair bound in bind, so the choice box no longer follows or changes the job
	 * after closing.
	 */
	private void unbind() {
		if (null != this.job) {
			PropertyBinding.unbindBidirectional(this.fxCbCamera.valueProperty(), job.metaProps.camera);
		}
	}
}
