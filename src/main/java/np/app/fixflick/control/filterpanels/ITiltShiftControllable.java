package np.app.fixflick.control.filterpanels;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.IEditor;

import org.op.video.job.CutSection;

/**
 * The panel whose controls TiltShiftControl drives: the preview image, the three band boxes and
 * the drag handles.
 */
public interface ITiltShiftControllable {

	Button getBtnTsBottom();

	Button getBtnTsCenter();

	Button getBtnTsLeft();

	Button getBtnTsRight();

	Button getBtnTsTop();

	/** The cut section being edited, or null for the whole job. */
	CutSection getCutSection();

	IEditor getEditor();

	HBox getHboxTiltShift1();

	HBox getHboxTiltShift2();

	HBox getHboxTiltShift3();

	ImageView getTiltShiftImg();

	/** Whether the preview image is shown in getTiltShiftImg(). */
	boolean isSetImage();
}
