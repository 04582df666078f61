/*
 * Backs a dialog of checkboxes in which the user picks which groups of job settings (color,
 * geometry, output, metadata and more) to copy. FXMLLoader injects the boxes and calls initialize,
 * which binds each box to the context's ValueRestore and prefixes labels with their category.
 * setJob then stores the job, its parts, its output settings and the image flag, and disables the
 * boxes that do not apply. OK turns the enabled, visible, ticked boxes into a SettingsCopyChoice,
 * hands it to the UI settings clipboard together with the stored job data unless setDoCopy(false)
 * was called, and closes. Callers read getMadeChoice afterwards, which is null after Cancel.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.jobparts.JobParts;

/**
 * Dialog to choose the filters whose settings should be copied.
 *
 */
public class FiltersCopy extends PseudoModalDialog2 {

	/**
	 * Job data filled in by setJob and passed to the clipboard on OK; these stay null (and isImage
	 * false) if setJob was never called.
	 */
	private Job job;
	private OutputSettings os;
	private JobParts jp;
	private boolean isImage = false;
	@FXML // fx:id="fxChkColorShadHlCol"
	public CheckBox fxChkColorShadHlCol; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkMetaArtist"
	public CheckBox fxChkMetaArtist; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkMetaComment"
	public CheckBox fxChkMetaComment; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkMetaCopyright"
	public CheckBox fxChkMetaCopyright; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkMetaTitle"
	public CheckBox fxChkMetaTitle; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkEffect"
	public CheckBox fxChkEffect; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkFlicker"
	public CheckBox fxChkFlicker; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkColorExposure"
	public CheckBox fxChkColorExposure; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkFisheye"
	public CheckBox fxChkFisheye; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkSharp"
	public CheckBox fxChkSharp; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkShake"
	public CheckBox fxChkShake; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkNoise"
	public CheckBox fxChkNoise; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkColorLevels"
	public CheckBox fxChkColorLevels; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkColorSat"
	public CheckBox fxChkColorSat; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkColorWb"
	public CheckBox fxChkColorWb; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkRotCrop"
	public CheckBox fxChkRotCrop; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkSpeed"
	public CheckBox fxChkSpeed; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkOutSize"
	public CheckBox fxChkOutSize; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkOutFormat"
	public CheckBox fxChkOutFormat; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkOutQuality"
	public CheckBox fxChkOutQuality; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkOutAudio"
	public CheckBox fxChkOutAudio; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkOutInterlace"
	public CheckBox fxChkOutInterlace; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkColorVignette"
	public CheckBox fxChkColorVignette; // Value injected by FXMLLoader
	
	@FXML //  fx:id="fxChkOverlays"
    public CheckBox fxChkOverlays; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkOutVolume"
	public CheckBox fxChkOutVolume; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkOutMusic"
	public CheckBox fxChkOutMusic; // Value injected by FXMLLoader

	@FXML // fx:id="fxChkTiltShift"
    public CheckBox fxChkTiltShift; // Value injected by FXMLLoader
	
	@FXML // fx:id="fxChkRoundedCorners"
    public CheckBox fxChkRoundedCorners; // Value injected by FXMLLoader
	
	/**
	 * Set only by the OK handler, so it stays null after Cancel and callers can tell the two
	 * apart.
	 */
	private SettingsCopyChoice madeChoice = null;
	/**
	 * When false, OK records the choice without touching the clipboard, and the caller reads it
	 * through getMadeChoice instead.
	 */
	private boolean doCopy = true;

	public FiltersCopy(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void doWhenDialogOpen() {

	}

	/**
	 * Ticks every injected box, disabled ones included; getCopyChoice ignores disabled or hidden
	 * boxes, so ticking them has no effect on the result.
	 */
	@FXML
	public void fxHandleBtnAll() {
		selectAll(true);
	}

	/**
	 * Closes the dialog without copying.
	 */
	@FXML
	public void fxHandleBtnCancel() {
		close();
	}

	@FXML
	public void fxHandleBtnNone() {
		selectAll(false);
	}

	@FXML
	public void fxHandleBtnOk() {
		// The choice is built before the copy and stored even when doCopy is false, so
		// getMadeChoice always reflects the last OK.
		madeChoice = getCopyChoice();
		if (doCopy)
			SettingsClipboard.getInstance(SettingsClipboard.ID_UI).copySettings(jp, os, job, isImage, madeChoice);
		close();
	}

	/**
	 * Builds a new choice on each call, with one flag per box; a flag is true only when isSelected
	 * accepts its box. For example, on an image job setJob disables fxChkSpeed, so speed comes out
	 * false even if the box is ticked.
	 */
	private SettingsCopyChoice getCopyChoice() {
		SettingsCopyChoice scc = new SettingsCopyChoice();

		scc.colorLevels = isSelected(fxChkColorLevels);
		scc.colorExp = isSelected(fxChkColorExposure);
		scc.colorSat = isSelected(fxChkColorSat);
		scc.colorWb = isSelected(fxChkColorWb);
		scc.colorShadHlCol = isSelected(fxChkColorShadHlCol);
		scc.colorVignette = isSelected(fxChkColorVignette);
		scc.fisheye = isSelected(fxChkFisheye);
		scc.noise = isSelected(fxChkNoise);
		scc.outAudio = isSelected(fxChkOutAudio);
		scc.outFormat = isSelected(fxChkOutFormat);
		scc.outInterlace = isSelected(fxChkOutInterlace);
		scc.outQuality = isSelected(fxChkOutQuality);
		scc.outSize = isSelected(fxChkOutSize);
		scc.rotCrop = isSelected(fxChkRotCrop);
		scc.shake = isSelected(fxChkShake);
		scc.sharp = isSelected(fxChkSharp);
		scc.speed = isSelected(fxChkSpeed);
		scc.flicker = isSelected(fxChkFlicker);
		scc.effect = isSelected(fxChkEffect);
		scc.overlays = isSelected(fxChkOverlays);
		
		scc.metaArtist = isSelected(fxChkMetaArtist);
		scc.metaComment = isSelected(fxChkMetaComment);
		scc.metaCopyright = isSelected(fxChkMetaCopyright);
		scc.metaTitle = isSelected(fxChkMetaTitle);
		scc.outVolume = isSelected(fxChkOutVolume);
		scc.outMusic = isSelected(fxChkOutMusic);
		scc.roundedCorners = isSelected(fxChkRoundedCorners);
		scc.tiltShift = isSelected(fxChkTiltShift);
		return scc;
	}

	public Job getJob() {
		return job;
	}

	/** transmitting OK/CopyChoice; may also be null **/
	public SettingsCopyChoice getMadeChoice() {
		return madeChoice;
	}

	/**
	 * Called by FXMLLoader after injection. Restored values are bound first, and the labels are
	 * set afterwards.
	 */
	@FXML
	public void initialize() {
		initializeValueRestore();
		initializeLabels();
	}

	/**
	 * Prefixes each choice with the name of its category.
	 */
	private void initializeLabels() {

		fxChkColorExposure.setText(JavaApplication.getLabel("color") + " - "
				+ JavaApplication.getLabel("colorexposure"));

		fxChkColorLevels.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("colorlevels"));

		fxChkColorSat.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("colorsat"));

		fxChkColorWb.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("whitebal"));

		fxChkColorShadHlCol.setText(JavaApplication.getLabel("color") + " - "
				+ JavaApplication.getLabel("colorshadhl"));

		fxChkColorVignette.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("vignette"));

		if (null != fxChkOutAudio)
			fxChkOutAudio.setText(JavaApplication.getLabel("btnoutput") + " - "
					+ JavaApplication.getLabel("remaudio"));

		if (null != fxChkOutFormat)
			fxChkOutFormat.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("format2"));

		if (null != fxChkOutInterlace)
			fxChkOutInterlace.setText(JavaApplication.getLabel("btnoutput") + " - "
					+ JavaApplication.getLabel("deinterlace2"));

		if (null != fxChkOutQuality)
			fxChkOutQuality
					.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("quality2"));

		if (null != fxChkOutSize)
			fxChkOutSize.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("size2"));

		if (null != fxChkOutVolume)
			fxChkOutVolume.setText(JavaApplication.getLabel("btnoutput") + " - "
					+ JavaApplication.getLabel("origvol").replace(":", ""));

		if (null != fxChkOutMusic)
			fxChkOutMusic.setText(JavaApplication.getLabel("btnoutput") + " - "
					+ JavaApplication.getLabel("music").replace(":", ""));

		if (null != fxChkMetaArtist)
			fxChkMetaArtist.setText(JavaApplication.getLabel("meta") + " - " + JavaApplication.getLabel("metaartist"));

		if (null != fxChkMetaComment)
			fxChkMetaComment.setText(JavaApplication.getLabel("meta") + " - "
					+ JavaApplication.getLabel("metacomment"));

		if (null != fxChkMetaCopyright)
			fxChkMetaCopyright.setText(JavaApplication.getLabel("meta") + " - "
					+ JavaApplication.getLabel("metacopyright"));

		if (null != fxChkMetaTitle)
			fxChkMetaTitle.setText(JavaApplication.getLabel("meta") + " - " + JavaApplication.getLabel("metatitle"));
	}

	/**
	 * Binds each box to the context's ValueRestore under a string key, so its ticked state is
	 * saved and restored between openings. Renaming a key loses the state previously saved under
	 * it.
	 */
	private void initializeValueRestore() {
		ValueRestore vs = ValueRestore.getInstance(getContext());

		vs.bind(fxChkColorExposure, "fxChkColorExposure");
		vs.bind(fxChkColorLevels, "fxChkColorLevels");
		vs.bind(fxChkColorSat, "fxChkColorSat");
		vs.bind(fxChkColorWb, "fxChkColorWb");
		vs.bind(fxChkColorShadHlCol, "fxChkColorShadHlCol");
		vs.bind(fxChkFisheye, "fxChkFisheye");
		vs.bind(fxChkNoise, "fxChkNoise");
		vs.bind(fxChkOutAudio, "fxChkOutAudio");
		vs.bind(fxChkOutFormat, "fxChkOutFormat");
		vs.bind(fxChkOutInterlace, "fxChkOutInterlace");
		vs.bind(fxChkOutQuality, "fxChkOutQuality");
		vs.bind(fxChkOutSize, "fxChkOutSize");
		vs.bind(fxChkRotCrop, "fxChkRotCrop");
		vs.bind(fxChkSharp, "fxChkSharp");
		vs.bind(fxChkSpeed, "fxChkSpeed");
		vs.bind(fxChkShake, "fxChkShake");
		vs.bind(fxChkFlicker, "fxChkFlicker");
		vs.bind(fxChkEffect, "fxChkEffect");
		vs.bind(fxChkMetaArtist, "fxChkMetaArtist");
		vs.bind(fxChkMetaComment, "fxChkMetaComment");
		vs.bind(fxChkMetaCopyright, "fxChkMetaCopyright");
		vs.bind(fxChkMetaTitle, "fxChkMetaTitle");

		vs.bind(fxChkColorVignette, "fxChkColorVignette");
		// The overlays box is stored under the key fxChkText rather than its field name; keep this
		// key so saved states still match.
		vs.bind(fxChkOverlays, "fxChkText");

		vs.bind(fxChkOutVolume, "fxChkOutVolume");
		vs.bind(fxChkOutMusic, "fxChkOutMusic");
		vs.bind(fxChkTiltShift, "fxChkTiltShift");
		vs.bind(fxChkRoundedCorners, "fxChkRoundedCorners");
	}

	/**
	 * check if this is a real (and selected) selection checkbox
	 */
	private boolean isSelected(CheckBox chk) {
		// disabled or hidden boxes never count as selected
		return null != chk && !chk.isDisabled() && chk.isVisible() && chk.isSelected();
	}

	/**
	 * Skips boxes the FXML did not inject.
	 */
	private void select(CheckBox chk, boolean value) {
		if (null != chk)
		    chk.setSelected(value);
	}

	/**
	 * Changes only the ticked state and leaves the disabled state that setJob set untouched.
	 */
	private void selectAll(boolean value) {
		select(fxChkColorExposure, value);
		select(fxChkColorExposure, value);
		select(fxChkTiltShift, value);
		select(fxChkColorLevels, value);
		select(fxChkColorSat, value);
		select(fxChkColorWb, value);
		select(fxChkColorShadHlCol, value);
		select(fxChkColorVignette, value);
		select(fxChkFisheye, value);
		select(fxChkNoise, value);
		select(fxChkOutAudio, value);
		select(fxChkOutFormat, value);
		select(fxChkOutInterlace, value);
		select(fxChkOutQuality, value);
		select(fxChkOutSize, value);
		select(fxChkRotCrop, value);
		select(fxChkSharp, value);
		select(fxChkSpeed, value);
		select(fxChkShake, value);
		select(fxChkFlicker, value);
		select(fxChkEffect, value);
		select(fxChkOverlays, value);
		select(fxChkMetaArtist, value);
		select(fxChkMetaComment, value);
		select(fxChkMetaCopyright, value);
		select(fxChkMetaTitle, value);
		select(fxChkOutVolume, value);
		select(fxChkOutMusic, value);
		select(fxChkRoundedCorners, value);
		
	}

	/**
	 * Takes effect only if called before the user presses OK.
	 */
	public void setDoCopy(boolean doCopy) {
		this.doCopy = doCopy;
	}

	/**
	 * Each call enables or disables the boxes again from the new arguments, so a later call can
	 * re-enable what an earlier one disabled. With no output settings (os null), the noise,
	 * format, quality, size, metadata, audio, volume, music, interlace and flicker boxes are
	 * disabled. With isImage true, speed, shake, audio, volume, music, interlace and flicker are
	 * disabled. For example, for an image with output settings, format, quality, size, noise and
	 * metadata stay enabled. Boxes not named here keep the state the FXML gave them.
	 */
	public void setJob(Job job, JobParts jp, OutputSettings os, boolean isImage) {
		this.job = job;
		this.jp = jp;
		this.os = os;
		this.isImage = isImage;

		if (null != fxChkNoise)
			fxChkNoise.setDisable(os == null);

		if (null != fxChkSpeed)
			fxChkSpeed.setDisable(isImage);
		if (null != fxChkOutAudio)
			fxChkOutAudio.setDisable(isImage || os == null);
		if (null != fxChkOutVolume)
			fxChkOutVolume.setDisable(isImage || os == null);
		if (null != fxChkOutMusic)
			fxChkOutMusic.setDisable(isImage || os == null);

		if (null != fxChkOutInterlace)
			fxChkOutInterlace.setDisable(isImage || os == null);

		if (null != fxChkShake)
			fxChkShake.setDisable(isImage);

		if (null != fxChkFlicker)
			fxChkFlicker.setDisable(isImage || os == null);

		if (null != fxChkOutFormat)
			fxChkOutFormat.setDisable(os == null);

		if (null != fxChkOutQuality)
			fxChkOutQuality.setDisable(os == null);

		if (null != fxChkOutSize)
			fxChkOutSize.setDisable(os == null);

		if (null != fxChkMetaArtist)
			fxChkMetaArtist.setDisable(os == null);

		if (null != fxChkMetaComment)
			fxChkMetaComment.setDisable(os == null);

		if (null != fxChkMetaCopyright)
			fxChkMetaCopyright.setDisable(os == null);

		if (null != fxChkMetaTitle)
			fxChkMetaTitle.setDisable(os == null);
	}
}
