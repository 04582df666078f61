/*
 * Shared base for export panels. load() builds a panel from an FXML file, lets its root grow
 * vertically and attaches the editor, and setEditor then binds the job, lets the subclass fill
 * formatsMap and pushes job values into the controls. updateJobFromUi stores the quality slider
 * value and switches the job's codec to a selected toggle's codec, while updateUiFromJob sets the
 * slider and selects the toggle for the current codec. The quality slider is disabled whenever the
 * active codec cannot choose quality.
 */
package np.app.fixflick.control.filterpanels;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.IconEditor;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;

public abstract class ExportPanelBase extends OutPanelOutput {

	/**
	 * The name is resolved in the "filterpanels" group, and the controller is cast to
	 * ExportPanelBase, so the FXML must declare a subclass of it as controller.
	 */
	public static ExportPanelBase load(IconEditor editor, String fxml) {
		String file = AppFace.get().getFxml(fxml, "filterpanels");
		FxRootControl fxrc = FxTools.getInstance(editor.getContext()).load(file);
		ExportPanelBase controller = (ExportPanelBase) fxrc.controller;

		// make sure the root pane expands to take up the available space
		VBox.setVgrow(controller.fxRoot, Priority.ALWAYS);
		controller.fxRoot.setMaxHeight(Double.MAX_VALUE);

		// init stuff
		controller.setEditor(editor);

		return controller;
	}

	
	@FXML
	public Pane fxRoot;

	/**
	 * Null until setEditor runs; the sync methods dereference it, so they must not run before an
	 * editor is attached.
	 */
	IconEditor editor = null;

	/**
	 * Filled by subclasses in initFormatsMap; each value is a codec display name used both to look
	 * up a codec and to match the job's current codec.
	 */
	protected HashMap<ToggleButton, String> formatsMap = new HashMap<ToggleButton, String>();

    public ExportPanelBase(IContext ctx) {
		super(ctx);
	}

	private void disableQualitySlider() {
		OutputCodec oc = editor.getJob().getOutputSettings().getOutCodec();
		sldtxtQuality.fxRoot.setDisable(!oc.canChooseQuality());
	}
    
	@Override
	protected void enableControls() {
		sldtxtQuality.fxRoot.setDisable(!editor.getJob().getOutputSettings().getOutCodec().canChooseQuality());
	}

	
	@FXML
	public void fxHandleFormatChange() {
		updateJobFromUi();
	}

	private String getCurrentCodec() {
		return getOutputSettings().getOutCodec().getDisplayName();
	}

	protected OutputSettings getOutputSettings() {
		return editor.getJob().getOutputSettings();
	}
	
	protected abstract void initFormatsMap();

	
	public void setEditor(IconEditor ie) {
		// The editor must be set before setModel, and the map filled before updateUiFromJob, or no
		// toggle could be matched to the job's codec.
		this.editor = ie;
		setModel(editor.getJob(), editor.getJob().getJobParts());
		initFormatsMap();
		updateUiFromJob();
	}

	@Override
	protected void updateJobFromUi() {
		super.updateJobFromUi();
		OutputSettings os = editor.getJob().getOutputSettings();
		int q = sldtxtQuality.fxSlider.valueProperty().intValue();
		os.setQuality(q);

		for (ToggleButton tb : formatsMap.keySet()) {
			if (tb.isSelected()) {
				String c = formatsMap.get(tb);
				// The codec is replaced only when the selected toggle names a different one, so
				// re-applying the current format keeps the existing codec object.
				if (!c.equals(getCurrentCodec())) {
					OutputCodec codec = OutputCodec.getCodec(c);
					getOutputSettings().setOutCodec(codec);
				}
			}
		}
		// Runs after a possible codec change so the slider reflects the codec now in the job.
		disableQualitySlider();
	}

	@Override
	protected void updateUiFromJob() {
		super.updateUiFromJob();
		
		final String dn = getCurrentCodec();

		int q = editor.getJob().getOutputSettings().getQuality();
		sldtxtQuality.fxSlider.setValue(q);

		for (ToggleButton tb : formatsMap.keySet()) {
			// Buttons whose name matches are selected; this loop does not clear the others.
			if (dn.equals(formatsMap.get(tb))) {
				tb.setSelected(true);
			}
		}
		disableQualitySlider();
	}

	
}
