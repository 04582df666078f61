package np.app.fixflick.control.filterpanels;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.IEditor;

import org.op.video.job.CutSection;
import org.op.video.job.jobparts.JobPartRotate;

/**
 * The view whose controls ImageRotateCrop drives: the preview image, the crop frame with its
 * handles, the angle slider's place, the aspect controls and the job part they edit.
 */
public interface ICropControllable {

	Button getBtnCropB();

	Button getBtnCropBL();

	Button getBtnCropBR();

	Button getBtnCropL();

	Button getBtnCropR();

	Button getBtnCropT();

	Button getBtnCropTL();

	Button getBtnCropTR();

	/** The handle in the middle of the crop frame that moves the whole frame. */
	Button getBtnRotCropDrag();

	/** Aspect presets such as "16:9"; may be null. */
	ChoiceBox<String> getCbAspect();

	CheckBox getChkLockAspectRatio();

	/** The cut section being edited, or null for the whole job. */
	CutSection getCutSection();

	/** The editor to refresh after a change, or null. */
	IEditor getEditor();

	/** Where the angle slider is put. */
	Pane getHboxSldRotAngle();

	/** The rotate/crop part that the controls edit. */
	JobPartRotate getIccJobPart();

	/** Shows the size of the cropped output. */
	Labeled getLblRotCropActualSize();

	CheckBox getRotChkFlipH();

	CheckBox getRotChkFlipV();

	/** The crop frame: a 3x3 grid holding the handles, its lines split the crop in thirds. */
	GridPane getRotCropGpInner();

	/** The layer over the whole preview image that holds the crop frame. */
	GridPane getRotCropGpOuter();

	/** The preview image, rotated but not cropped. */
	ImageView getRotCropImg();

	/** Shades the part of the preview that the crop cuts away. */
	Pane getRotCropPaneCover();

	TextField getTxtAspectH();

	TextField getTxtAspectW();

	/** True while the view fills its controls from the job, when no change may go back. */
	boolean isAdjustingUiFromModel();
}
