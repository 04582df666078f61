/*
 * Popover controller for the job's exposure, shown as a slider with a text field. initialize
 * creates the slider with a double-click default of 0 and puts it in the HBox. setJob moves the
 * slider to the job's exposure, then adds a listener that writes each later slider value to the
 * job's color part. The link runs only from slider to job. closePopOver removes the listener.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;

public class PopOverExposure extends ContextOwner implements IPopOverCloseable{
	@FXML public Button fxBtnOk;
	@FXML public HBox fxHbExposure;
	Job job = null;
	SliderWithTextField sldTxtExposure;
	/** Hands each slider move on to the job's exposure while the popover is open. */
	private final ChangeListener<Number> exposureListener = new ChangeListener<Number>() {
		@Override public void changed(ObservableValue<? extends Number> ov, Number oldVal, Number newVal) {
			job.getJobParts().getColor().setExposure(newVal.doubleValue());
		}
	};
	public PopOverExposure(IContext ctx) {
		super(ctx);
	}

	private void bind() {
		if (null != this.job) {
			// With no job the listener is not added, because it writes to the job.
			sldTxtExposure.fxSlider.valueProperty().addListener(exposureListener);
		}
	}

	@Override public void closePopOver() {
		this.unbind();
	}

	@Override public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	@Override public Button getCancelButton() {
		return null;
	}

	@Override public Button getCloseButton() {
		return this.fxBtnOk;
	}

	public void initialize(){
		sldTxtExposure = SliderWithTextField.create(getContext(), .01d, .01d, -4d, 4d, 0d, 0, true, false, false, 2);
		sldTxtExposure.setDoubleClickDefaultValue(0d);
		sldTxtExposure.setTextOffsetValue(0d);
		
		// The slider's root fills the HBox width because it grows horizontally.
		this.fxHbExposure.getChildren().add(this.sldTxtExposure.fxRoot);
		HBox.setHgrow(this.sldTxtExposure.fxRoot, Priority.ALWAYS);
	}
	@Override public boolean isNoArrow() {
		return false;
	}

	/**
	 * The slider starts at the job's exposure before it is bound.
	 */
	public void setJob(Job j) {
		this.job = j;
		// Setting the value before bind means this initial value is not written back to the job.
		sldTxtExposure.set(j.getJobParts().getColor().getExposure());
		this.bind();
	}

	private void unbind() {
		// Removing the listener works whether or not bind added it, so closing before a job is set
		// does nothing harmful.
		sldTxtExposure.fxSlider.valueProperty().removeListener(exposureListener);
	}
}
