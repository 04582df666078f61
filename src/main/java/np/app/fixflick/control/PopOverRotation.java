/*
 * Controller for the rotation pop-over, which edits the job's JobPartRotate. setJob binds the
 * angle text field and the flip checkboxes bidirectionally to the part's properties. It then
 * groups the rotation radios, selects one from the current angle and applies that selection back
 * to the part. closePopOver removes the bindings again. Both radio actions and checkbox actions go
 * through handleControlSelection, which sets the angle and the part's enabled flag.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.util.StringConverter;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;

public class PopOverRotation extends ContextOwner implements IPopOverCloseable {
	@FXML
	public CheckBox fxChkFlipV;
	@FXML
	public CheckBox fxChkFlipH;
	@FXML
	public RadioButton fxRbRot0;
	@FXML
	public RadioButton fxRbRot90;
	@FXML
	public RadioButton fxRbRot180;
	@FXML
	public RadioButton fxRbRot270;
	@FXML
	public RadioButton fxRbRotAngle;
	@FXML
	public TextField fxTxtAngle;
	@FXML
	public Button fxBtnOk;

	/**
	 * Null until setJob. bind and unbind check for null, but initButtons and
	 * handleControlSelection read it directly.
	 */
	Job job = null;
	
	
	public PopOverRotation(IContext ctx) {
		super(ctx);
	}

	private void bind() {
		if (job!=null) {
			JobPartRotate jpr=job.getJobParts().getRotateCrop();
	
			// The converter is built with the range -180 to 180 for the angle text.
			StringConverter<Number> converter=new DoubleStringConverter(getContext(), -180.0, 180.0); 
			PropertyBinding.bindBidirectional(
					fxTxtAngle.textProperty(), 
					jpr.angleProperty(),converter);
			
			// Flip states are copied into the checkboxes before binding, so the checkboxes start
			// from the job's values.
			fxChkFlipH.setSelected(jpr.isFlipH());
			fxChkFlipV.setSelected(jpr.isFlipV());
			
			PropertyBinding.bindBidirectional(fxChkFlipH.selectedProperty(), jpr.flipHProperty());
			PropertyBinding.bindBidirectional(fxChkFlipV.selectedProperty(), jpr.flipVProperty());
		}		
	}

	@Override
	public void closePopOver() {
		unbind();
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

	private void handleControlSelection() {
		// The part is enabled only when something differs from the default: a rotation other than
		// 0 or either flip. For example, Rot0 with FlipH still enables it.
		boolean isAnyChange=fxRbRot90.isSelected() ||
				fxRbRot180.isSelected() || fxRbRot270.isSelected() ||
				fxRbRotAngle.isSelected() || fxChkFlipH.isSelected() ||
				fxChkFlipV.isSelected();
		
		JobPartRotate jpr=job.getJobParts().getRotateCrop();
		jpr.setEnabled(isAnyChange);
		
		if (fxRbRot0.isSelected()) {
			jpr.setAngle(0);
		} else if (fxRbRot90.isSelected()) {
			jpr.setAngle(90);
		} else if (fxRbRot180.isSelected()) {
			jpr.setAngle(180);
		} else if (fxRbRot270.isSelected()) {
			// The 270 button is stored as -90, matching the -90 test in initButtons.
			jpr.setAngle(-90);
		} else if (fxRbRotAngle.isSelected()) {
			try {
				// The custom angle is parsed from the text with any decimal separator; if parsing
				// fails, the angle becomes 0.
				jpr.setAngle(new StringTools(getContext()).parseDoubleAnySep(fxTxtAngle.getText()));
			} catch (Exception ex) {
				jpr.setAngle(0);
			}
		}
		// The angle text is editable only while the custom-angle radio is selected.
		fxTxtAngle.setDisable(!fxRbRotAngle.isSelected());
	}

	private void initButtons() {
		RadioButton[] buttons = new RadioButton[] { 
				fxRbRot0, fxRbRot90, fxRbRot180, fxRbRot270, fxRbRotAngle  
		};
		// A shared toggle group makes the five rotation radios mutually exclusive; all are cleared
		// first so the angle check below picks exactly one.
		ToggleGroup group = new ToggleGroup();

		EventHandler<ActionEvent> actionEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				handleControlSelection();
			}
		};

		for (RadioButton rb : buttons) {
			rb.setSelected(false);
			rb.setToggleGroup(group);
			rb.setOnAction(actionEventHandler);
		}
		
		fxChkFlipH.setOnAction(actionEventHandler);
		fxChkFlipV.setOnAction(actionEventHandler);
		
		JobPartRotate jpr=job.getJobParts().getRotateCrop();
		double angle=jpr.getAngle();
		// Both 180 and -180 select the 180 button, and -90 selects 270. Any other value, for
		// example 45, selects the custom-angle radio.
		if (MathTools.equals(angle, (double)0)) {
			fxRbRot0.setSelected(true);
		} else if (MathTools.equals(angle, (double)90)) {
			fxRbRot90.setSelected(true);
		} else if (MathTools.equals(angle, (double)180)||
				MathTools.equals(angle, (double)-180)) {
			fxRbRot180.setSelected(true);
		} else if (MathTools.equals(angle, (double)-90)) {
			fxRbRot270.setSelected(true);
		} else {
			fxRbRotAngle.setSelected(true);
		}
		
		// Applies the chosen radio once, so the enabled flag and the text-field state match the
		// job before any user action.
		handleControlSelection();
	}
	
	@Override
	public boolean isNoArrow() {
		return false;
	}
	
	/**
	 * bind runs before initButtons, so the text field already shows the job's angle when
	 * handleControlSelection reads it for a custom angle.
	 */
	public void setJob(Job j) {
		job=j;
		
		bind();
		initButtons();
	}

	private void unbind() {
		if (job!=null) {
			JobPartRotate jpr=job.getJobParts().getRotateCrop();
	
			PropertyBinding.unbindBidirectional(fxTxtAngle.textProperty(), jpr.angleProperty());
			PropertyBinding.unbindBidirectional(fxChkFlipH.selectedProperty(), jpr.flipHProperty());
			PropertyBinding.unbindBidirectional(fxChkFlipV.selectedProperty(), jpr.flipVProperty());
		}		
	}

	
}
