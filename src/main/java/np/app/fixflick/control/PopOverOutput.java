/*
 * Popover controller for editing a job's output width, height, quality and format. setJob stores
 * the job, builds the quality slider from the job's current quality, passes the controls to
 * ListOutputHelper, then binds the fields two-way to the job's metaProps. Closing the popover
 * removes those bindings.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.IntStringConverter;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class PopOverOutput extends ContextOwner implements IPopOverCloseable{
	@FXML public Label fxLbExpectedSize;
	@FXML	public Label fxLbQualityHint;

	@FXML	public ChoiceBox<String> fxCbFormat;
	@FXML	public HBox              fxHbSlider;
	@FXML	public TextField 		 fxTxtWidth;
	@FXML	public TextField 		 fxTxtHeight;
	@FXML	public Label             fxLabelQuality;
	@FXML	public Button 		 	fxBtnOk ;

	/**
	 * Null until setJob runs; bind and unbind skip their work while it is null, but initSlider and
	 * the reset handler read it directly.
	 */
	Job job = null;
	protected SliderWithTextField  sldtxtQuality;

	public PopOverOutput(final IContext ctx) {super(ctx);}
	private void bind() {
		if(job != null){
			// One converter with bounds 1 and 10_000 serves both width and height.
			StringConverter<Number> converter = new IntStringConverter(getContext(),	1, 10_000);

			PropertyBinding.bindBidirectional(fxTxtWidth.textProperty(),job.metaProps.outWidth, converter);
			PropertyBinding.bindBidirectional(fxTxtHeight.textProperty(),job.metaProps.outHeight, converter);


			// Slider value and quality are both numeric, so this binding needs no converter.
			PropertyBinding.bindBidirectional(sldtxtQuality.fxSlider.valueProperty(),job.metaProps.outQuality);
			PropertyBinding.bindBidirectional(fxCbFormat.valueProperty(),job.metaProps.outFormat);
		}
	}
	/**
	 * Closing unbinds, so the job's properties stop following these controls once the popover is
	 * gone.
	 */
	@Override public void closePopOver() { unbind(); }

	/**
	 * Copies the job's original size into the output settings; the bound width and height fields
	 * show the change.
	 */
	@FXML	public void fxHandleBtnResetSize() {
		Size os = job.getOriginalSize();
		job.getOutputSettings().setOutSize(os);
	}

	@Override public PopOver.ArrowLocation getArrowLocation() {return PopOver.ArrowLocation.LEFT_CENTER; }
	/**
	 * No cancel button; the OK button closes the popover.
	 */
	@Override public Button getCancelButton() {return null;	}
	@Override public Button getCloseButton() {return fxBtnOk;	}

	@FXML public void initialize() {}

	/**
	 * Range 1 to 100, starting at the job's current quality, so the job must already be set.
	 */
	protected void initSlider(){
		sldtxtQuality = SliderWithTextField.create(
				getContext(),1, 1, 1, 100,
				(double)job.metaProps.outQuality.get(),  0, true, false, true, 0);
		fxHbSlider.getChildren().add(  sldtxtQuality.fxRoot);
		sldtxtQuality.setTextOffsetValue(0);
		HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);
	}
	@Override public boolean isNoArrow() {return false; }

	public void setJob(final Job j) {
		this.job  =j;

		// The slider must exist before the helper and bind, since both use sldtxtQuality.
		initSlider();

		ListOutputHelper loh = new ListOutputHelper(
			getContext(),
			fxCbFormat,
			sldtxtQuality,
			fxLabelQuality,
				fxLbExpectedSize,
				fxLbQualityHint,
				this.job);

		loh.init();
		bind();
	}
	private void unbind() {
		if(job != null){
			PropertyBinding.unbindBidirectional(fxTxtWidth.textProperty(),job.metaProps.outWidth );
			PropertyBinding.unbindBidirectional(fxTxtHeight.textProperty(),job.metaProps.outHeight);


			PropertyBinding.unbindBidirectional(sldtxtQuality.fxSlider.valueProperty(),job.metaProps.outQuality);

			PropertyBinding.unbindBidirectional(fxCbFormat.valueProperty(),job.metaProps.outFormat);
		}
	}

}
