/*
 * Panel for the tilt-shift filter. It sizes a preview image area to the job's frame and exposes
 * its buttons, boxes and image view to a TiltShiftControl through the ITiltShiftControllable
 * getters. On setModel, initTiltShift fits the original frame size into the filter-preview bounds.
 * It gives that width to the stack pane, both middle-line boxes and the scroll pane, and that
 * height to the stack and scroll panes. It then initializes the control and renders the job
 * thumbnail through it. The strength slider and the two check boxes map one-to-one onto the part's
 * strength, high-quality and zoom settings. Exceptions during preview work are logged rather than
 * rethrown.
 */
package np.app.fixflick.control.filterpanels;

import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import np.app.fixflick.control.TiltShiftControl;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class FilterPanelTiltShift extends FilterPanelBase implements ITiltShiftControllable {

	private SliderWithTextField sldtxtTiltShiftStrength;
	@FXML
	public ScrollPane fxScrTiltShift;
	@FXML
	public StackPane fxSpTiltShift;
	@FXML
	public ImageView fxTiltShiftImg;
	@FXML
	public HBox fxHbTiltShiftStrength;
	@FXML
	public HBox fxHboxTiltShift1; // contains upper blur field
	@FXML
	public HBox fxHboxTiltShift2; // the middle line; beside, not around, fxHboxTiltShift3, since both are rotated
	@FXML
	public HBox fxHboxTiltShift3; // contains the handles on the middle line
	@FXML
	public Button fxBtnTsCenter;
	@FXML
	public Button fxBtnTsTop;
	@FXML
	public Button fxBtnTsLeft;
	@FXML
	public Button fxBtnTsBottom;
	@FXML
	public Button fxBtnTsRight;
	@FXML
	public CheckBox fxChkTsHiQ;
	@FXML
	public CheckBox fxChkTsZoom;

	/**
	 * Created while the panel is being constructed, with this panel as its controllable. Its
	 * initialize call is deferred to initTiltShift, once a job is set.
	 */
	TiltShiftControl tiltShiftControl = new TiltShiftControl(getContext(), this);

	/**
	 * Rotation icons for the left and right buttons; they are applied in initControls.
	 */
	private final Image imgRotUp = new Image(AppFace.get().getImageResource("icon-rotup.png").toExternalForm());
	private final Image imgRotDn = new Image(AppFace.get().getImageResource("icon-rotdn.png").toExternalForm());

	public FilterPanelTiltShift(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnUpdateTiltShift() {
		try {
			// Re-renders the preview from the player's current frame. Any exception from fetching
			// or rendering is logged, so the handler never propagates it.
			tiltShiftControl.updatePreview(getEditor().getPlayer().getCurrentImage(400));
		} catch (Exception e) {
			log(e);
		}
	}

	@Override
	public Button getBtnTsBottom() {
		return fxBtnTsBottom;
	}

	@Override
	public Button getBtnTsCenter() {
		return fxBtnTsCenter;
	}

	@Override
	public Button getBtnTsLeft() {
		return fxBtnTsLeft;
	}

	@Override
	public Button getBtnTsRight() {
		return fxBtnTsRight;
	}

	@Override
	public Button getBtnTsTop() {
		return fxBtnTsTop;
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getTiltShift().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// Requires initControls to have created the strength slider first.
		return new Control[] { sldtxtTiltShiftStrength.fxSlider, fxChkTsHiQ, fxChkTsZoom };
	}

	@Override
	public HBox getHboxTiltShift1() {
		return fxHboxTiltShift1;
	}

	@Override
	public HBox getHboxTiltShift2() {
		return fxHboxTiltShift2;
	}

	@Override
	public HBox getHboxTiltShift3() {
		return fxHboxTiltShift3;
	}

	@Override
	protected JobPartTiltShift getJobPart() {
		return jobParts.getTiltShift();
	}

	@Override
	public ImageView getTiltShiftImg() {
		return fxTiltShiftImg;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpTiltShift";
	}

	@Override
	protected void initControls() {
		FxTools.getInstance(getContext()).setButtonImage(fxBtnTsLeft, imgRotUp);
		FxTools.getInstance(getContext()).setButtonImage(fxBtnTsRight, imgRotDn);

		sldtxtTiltShiftStrength = SliderWithTextField.create(getContext(), 1, 1, 1, 100, 30, 0, true, false, true,
				0);
		// Double-clicking the slider resets it to 30.
		sldtxtTiltShiftStrength.setDoubleClickDefaultValue(30);
		sldtxtTiltShiftStrength.setTextOffsetValue(0);
		fxHbTiltShiftStrength.getChildren().add(sldtxtTiltShiftStrength.fxRoot);
		HBox.setHgrow(sldtxtTiltShiftStrength.fxRoot, Priority.ALWAYS);
	}

	private void initTiltShift() {
		try {
			int tsFitH = filtPreviewGetter.getFilterPreviewImageFitHeight();
			int tsFitW = filtPreviewGetter.getFilterPreviewImageFitWidth();

			// The size is truncated to ints and used both as the image view's fit box and as the
			// fixed size of the surrounding regions, so those regions match the displayed image.
			Size s = cvt.fitIn(jobModel.getOriginalSize().width, jobModel.getOriginalSize().height, tsFitW,
					tsFitH);
			int w = (int) s.width;
			int h = (int) s.height;
			fxTiltShiftImg.setFitWidth(w);
			fxTiltShiftImg.setFitHeight(h);

			// All four regions get the width, but only the stack pane and scroll pane also get the
			// height in the loop below. The middle-line boxes keep their own height.
			List<Region> controls1 = Arrays.asList( fxSpTiltShift, fxHboxTiltShift2, fxHboxTiltShift3, fxScrTiltShift );
			for( Region c : controls1 ) {
				c.setMaxWidth(w);
				c.setMinWidth(w);
				c.setPrefWidth(w);
			}
			List<Region> controls2 = Arrays.asList( fxSpTiltShift, fxScrTiltShift );
			for( Region c : controls2 ) {
				c.setMaxHeight(h);
				c.setMinHeight(h);
				c.setPrefHeight(h);
			}
			// The scroll pane's preferred viewport is set to the same computed size.
			fxScrTiltShift.setPrefViewportWidth(w);
			fxScrTiltShift.setPrefViewportHeight(h);

			// The control is initialized before the first preview, so that it is ready when
			// rendering begins.
			tiltShiftControl.initialize();
			// The preview works on a clone of the thumbnail's OpenCV matrix, so preview processing
			// leaves the job's thumbnail untouched.
			tiltShiftControl.updatePreview(new Image2Process(0, 0, jobModel.getThumbnail().mat.clone(), jobModel ));
			
		} catch (Exception ex) {
			log(ex);
		}
	}

	@Override
	public boolean isSetImage() {
		return true;
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		// Runs after the base setModel so the sizing and preview refer to the newly set job.
		initTiltShift();
	}

	@Override
	protected void updateJobFromUi() {
		JobPartTiltShift jpts = getJobPart();
		// The slider value is truncated to an int, so 30.7 is stored as 30.
		jpts.setStrength((int) sldtxtTiltShiftStrength.fxSlider.getValue() );
		jpts.setHiQuality( fxChkTsHiQ.isSelected() );
		jpts.setZoom( fxChkTsZoom.isSelected() );

	}

	@Override
	protected void updateUiFromJob() {
		JobPartTiltShift jpts = getJobPart();
		sldtxtTiltShiftStrength.fxSlider.setValue( jpts.getStrength() );
		fxChkTsHiQ.setSelected( jpts.isHiQuality() );
		fxChkTsZoom.setSelected( jpts.isZoom() );
	}
}
