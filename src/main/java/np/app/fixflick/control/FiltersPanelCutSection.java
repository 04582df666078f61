/*
 * Filter panel bound to one cut section of a job rather than the whole job. Its hooks turn off
 * every optional and output panel, and getJobParts returns the section's parts. FiltersPanelPopup
 * gives it the editor, then the cut section, then the job. initialize adds a presets choice box
 * whose selection applies a preset to the section. Copy, paste and reset act on the section's
 * parts.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;

import np.app.fixflick.db.PresetReader;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class FiltersPanelCutSection extends FiltersPanelBase {

	
	@FXML
	public HBox fxHbCopyPaste;
	@FXML
	public ChoiceBox<String> fxCbPresets;

	/**
	 * Null until setCutSection; while null, getJobParts returns null.
	 */
	CutSection cutSection = null;

	public FiltersPanelCutSection(IContext ctx) {
		super(ctx);
	}

	@Override
	public void closeOpenPops() {
		// nothing to do
	}

	@FXML
	public void fxHandleBtnCopy() {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("FiltersCopy"));
		FiltersCopy s = (FiltersCopy) fxrc.controller;
		// The copy dialog receives only this section's job parts (no output settings); the job
		// gives the clipboard its context. getJob() must be non-null.
		s.setJob(getJob(), getJobParts(), null, getJob().getInputFile().isImage());
		s.show(fxrc, JavaApplication.getLabel("copy"), true);
	}

	/**
	 * Pastes from the UI clipboard into this section's parts only and redraws the frame. The UI is
	 * refreshed in finally, even if pasting throws.
	 */
	@FXML
	public void fxHandleBtnPaste() {

		try {
			this.isAdjusting = true;
			SettingsClipboard.getInstance(SettingsClipboard.ID_UI).pasteSettings(getJobParts(), null, null);
			editor.updateFilterCacheAndShowCurrentFrame();
		} finally {
			this.isAdjusting = false;
			updateUiFromJob();
		}

	}
	
	/**
	 * Resets the section's parts and clears the preset choice box. If a preset was selected,
	 * clearing it fires the selection listener with a null value.
	 */
	@FXML
	public void fxHandleBtnReset() {
		try {
			this.isAdjusting = true;
			getJobParts().reset();
			fxCbPresets.getSelectionModel().select(-1);
			editor.updateFilterCacheAndShowCurrentFrame();
		} finally {
			this.isAdjusting = false;
			updateUiFromJob();
		}
		
	}

	@Override
	public CutSection getCutSection() {
		return this.cutSection;
	}

	/**
	 * Null while no cut section is set; callers that chain on the result need setCutSection first.
	 */
	@Override
	protected JobParts getJobParts() {
		if (cutSection != null)
			return this.cutSection.getJobParts();
		return null;
	}

	@Override
	protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	/**
	 * Looks the preset up by name and applies it to the section's parts only; a name with no match
	 * does nothing. Unlike applyPreset, this neither sets isAdjusting nor starts an analysis.
	 */
	@Override
	protected void handleCbPresetSelected(String preset) {
		Preset p = Preset.get(this.presets, preset);
		if (p != null) {
			p.apply(cutSection.getJobParts());
			updateUiFromJob();
			editor.updateFilterCacheAndShowCurrentFrame();
		}
	}

	/**
	 * All panel hooks here return false, so a cut section gets only the always-created filter
	 * panels.
	 */
	@Override
	protected boolean hasFilterPanelFlicker() {
		return false;
	}

	@Override
	protected boolean hasFilterPanelMeta() {
		return false;
	}

	@Override
	protected boolean hasFilterPanelNoise() {
		return false;
	}

	@Override
	protected boolean hasFilterPanelOverlays() {
		return false;
	}

	@Override
	protected boolean hasLoopPanel() {
		return false;
	}

	@Override
	protected boolean hasOutPanels() {
		return false;
	}

	protected void initCopyPasteHb() {
		initPresetsList();
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		initCopyPasteHb();
	}
	
	/**
	 * Lists built-in presets first and user presets after, each group sorted. User presets equal
	 * to a built-in one are removed first, so they are not listed twice. Called once from
	 * initialize; each call appends to presets and adds another listener.
	 */
	private void initPresetsList() {
		PresetReader presetReader = new PresetReader(this.getContext());
		List<Preset> lplPresets = presetReader.readLplPresets();
		List<Preset> userPresets = presetReader.readPresets();
		userPresets.removeAll(lplPresets);
		Preset.sort(lplPresets);
		Preset.sort(userPresets);
		this.presets.addAll(lplPresets);
		this.presets.addAll(userPresets);

		fxCbPresets.getItems().clear();
		fxCbPresets.getItems().addAll(Preset.getNames(this.presets));

		fxCbPresets.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
				handleCbPresetSelected(newValue);
			}
		});

	}

	@Override
	protected boolean isMultiFrameDenoiseAvailable() {
		return false;
	}

	/**
	 * Hides the speed panel's frame-rate controls. This needs fpSpeed, which initialize has
	 * created by the time FiltersPanelPopup calls setCutSection.
	 */
	private void removeControls() {
		fpSpeed.fxSpeedLbl2.setVisible(false);
		fpSpeed.fxSpeedLbl3.setVisible(false);
		fpSpeed.fxHboxFps.setVisible(false);
		fpSpeed.fxSpeedLblResetFps.setVisible(false);
	}

	public void setCutSection(CutSection cutSection) {
		this.cutSection = cutSection;
		
		removeControls();
	}

}
