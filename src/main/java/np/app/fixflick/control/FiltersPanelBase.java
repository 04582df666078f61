/*
 * Builds and drives a stack of filter and output sub-panels that edit one Job's settings.
 * initialize, called by FXML, first refreshes whatever sub-panels exist and then creates them from
 * FXML. It picks optional panels by app features and subclass hooks, and adds each root to
 * fxVboxFilters in creation order. setJob must come after that: it strips video-only panels for
 * image input, notifies the obsJobSet observers, and binds every sub-panel to the job and to the
 * JobParts the subclass supplies. analyzeVideo, applyPreset and the subclasses' paste and reset
 * handlers set isAdjusting while they change the model, then refresh all panels through
 * updateUiFromJob.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.FilterPanelBasicColor;
import np.app.fixflick.control.filterpanels.FilterPanelEffect;
import np.app.fixflick.control.filterpanels.FilterPanelFishEye;
import np.app.fixflick.control.filterpanels.FilterPanelFlicker;
import np.app.fixflick.control.filterpanels.FilterPanelMeta;
import np.app.fixflick.control.filterpanels.FilterPanelNoise;
import np.app.fixflick.control.filterpanels.FilterPanelOverlays;
import np.app.fixflick.control.filterpanels.FilterPanelRotateCrop;
import np.app.fixflick.control.filterpanels.FilterPanelRoundedCorner;
import np.app.fixflick.control.filterpanels.FilterPanelShake;
import np.app.fixflick.control.filterpanels.FilterPanelSharpness;
import np.app.fixflick.control.filterpanels.FilterPanelSpeed;
import np.app.fixflick.control.filterpanels.FilterPanelTiltShift;
import np.app.fixflick.control.filterpanels.OutPanelBase;
import np.app.fixflick.control.filterpanels.OutPanelLoop;
import np.app.fixflick.control.filterpanels.OutPanelOutput;
import np.app.fixflick.control.filterpanels.OutPanelVideoPreview;
import np.app.fixflick.control.filterpanels.SubPanel;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public abstract  class FiltersPanelBase extends ContextOwner implements IFilterImagePreview {

	/**
	 * Subfolder name passed with each panel name to AppFace.getFxml when the sub-panel FXML is
	 * resolved.
	 */
	private static final String PANELSSUBFLDR = "filterpanels";
	
	/**
	 * Public and non-final, so it can be replaced before initSubPanels runs to load a different
	 * colour panel layout.
	 */
	public static String COLORPANEL_FXML = "FilterPanelColor";

	/**
	 * These stay null until initSubPanels creates them. Noise, flicker, rounded corners, overlays,
	 * meta and the output panels stay null when their feature or hook is off, which is why setJob
	 * checks them before use.
	 */
	public FilterPanelBasicColor fpColor = null;
	public FilterPanelSharpness fpSharpness = null;
	public FilterPanelEffect fpEffect = null;
	public FilterPanelFishEye fpFisheye = null;
	public FilterPanelTiltShift fpTiltShift = null;
	public FilterPanelRotateCrop fpRotate = null;
	public FilterPanelRoundedCorner fpRounded = null;
	public FilterPanelNoise fpNoise = null;
	public FilterPanelShake fpShake = null;
	public FilterPanelFlicker fpFlicker = null;
	public FilterPanelSpeed fpSpeed = null;
	public FilterPanelOverlays fpOverlays= null;
	public FilterPanelMeta fpMeta = null;

	public OutPanelVideoPreview opVideoPreview = null;
	public OutPanelOutput opOutput = null;
	public OutPanelLoop opLoop = null;

	
	/**
	 * Every created sub-panel, in creation order. This order sets their on-screen order and is
	 * what updateUiFromJob, setJob and unbind iterate.
	 */
	List<SubPanel> subPanels = new ArrayList<>();

	
	@FXML 
	public Label xShakeLbOrigSize1;
	@FXML
	public Label fxShakeLbOrigSize1;

	@FXML
	public AnchorPane fxApContainer;
	@FXML
	public VBox fxVboxFilters;
	@FXML
	public VBox fxVbMain;
	
	/**
	 * Set through setEditor; analyzeVideo, applyPreset and the subclass handlers call it without a
	 * null check, so it must be set before them.
	 */
	IEditor editor = null;
	protected Job job = null;
	/**
	 * True while the model or controls are changed programmatically; every setter here resets it
	 * in a finally block so an exception cannot leave it true.
	 */
	protected boolean isAdjusting = false;
	/**
	 * Filled by subclasses. FiltersPanelCutSection fills it once and looks presets up in it by
	 * name.
	 */
	protected List<Preset> presets = new ArrayList<>();

	/**
	 * Invoked by setJob after the UI refresh; null entries are skipped.
	 */
	public List<Delegs.VoidObserver> obsJobSet = new ArrayList<>();
	
	/**
	 * Re-entry guard: while an analysis is pending, further analyzeVideo calls return at once.
	 * Only the editor's callback clears it, so if that callback never runs, later calls are
	 * ignored.
	 */
	private boolean isRunningAnalysis = false;


	public FiltersPanelBase(IContext ctx) {
		super(ctx);
	}

	/**
	 * Asks the editor to analyse the video, then applies the results to the colour and shake
	 * panels in the callback. It does nothing when an analysis is pending, or when forceAnalysis
	 * is false and the job parts need no analysis. settingsPasted true, as passed by applyPreset,
	 * keeps auto levels from overwriting the pasted values. It needs job, editor, fpShake and
	 * fpColor, so it is only callable after initSubPanels and setJob.
	 */
	public void analyzeVideo(boolean settingsPasted, boolean forceAnalysis){
		if (isRunningAnalysis) return;
		if (!forceAnalysis && !job.getJobParts().needsAnalysis()) return;

		this.isRunningAnalysis = true;
		// Read now: until the analysis ends, refreshing the colour panel unticks its auto box, which
		// withdraws the request.
		final boolean autoLevelsRequested = getJobParts().getColor().isAutoLevelsRequested();
		editor.analyzeVideo(new Delegs.BooleanObserver() {
			@Override
			public void invoke(boolean analysisFinished) {

				// checkAnalysisResult gets whether the shake and colour fix boxes are ticked. When
				// it returns true, the panels are refreshed from the job before the checkboxes
				// below are adjusted.
				VideoAnalysisRunner analysisRunner = new VideoAnalysisRunner(job);
				if (analysisRunner.checkAnalysisResult(fpShake.fxChkFix.isSelected(), fpColor.fxChkFix.isSelected())){
					updateUiFromJob();
				}
				
				try {
					isAdjusting = true;
					// The auto box ends up ticked only if a histogram min/max exists and the
					// colour part has auto levels on. The null check covers a colour panel FXML
					// that does not inject this box.
					if (null != fpColor.fxColorChkAuto){
						fpColor.fxColorChkAuto.setSelected(
								job.getAnalysisData().getHistogramMinMax() != null
								&& getJobParts().getColor().isAutoLevels()
						);
					}
					// This can only untick the shake fix, never tick it. It stays ticked only if
					// it was ticked and the analysis produced a frame transform list.
					fpShake.fxChkFix.setSelected(
							fpShake.fxChkFix.isSelected()
							&& job.getAnalysisData().getFrameTransList() != null 
					);
					fpColor.createHistogram();

					// Uses the value captured before the analysis, since the box itself may have
					// been unticked meanwhile. Example: finished true, pasted false, requested
					// true gives levels set from the analysis; pasted true leaves the preset's
					// levels alone.
					if (analysisFinished && !settingsPasted && autoLevelsRequested){
						// only if auto levels are requested
						fpColor.setColorLevelsValuesAuto();
					}
				} finally {
					isAdjusting = false;
					// Clearing the guard here lets the next analyzeVideo call run, even after a
					// failure in the block above.
					isRunningAnalysis = false;
				}
			}
		});

	}

	/**
	 * Applies the preset to the whole job and re-runs analysis only if the job needs it, passing
	 * settingsPasted true so auto levels keep the preset's values. It then redraws the current
	 * frame. The finally block refreshes the UI after isAdjusting is cleared, even if applying
	 * throws.
	 */
	public void applyPreset(Preset p) {
		try {
			this.isAdjusting = true;
			p.apply(getJob());
			analyzeVideo(true,false);
			editor.updateFilterCacheAndShowCurrentFrame();
		} finally {
			this.isAdjusting = false;
			updateUiFromJob();
		}
	}
	
	public abstract void closeOpenPops();

	@FXML
	public void fxHandleKeyPressed(KeyEvent ke) {
	}

	public abstract CutSection getCutSection();

	public IEditor getEditor() {
		return editor;
	}

	/**
	 * Filter preview images are fitted into a fixed 400 by 400 box.
	 */
	@Override
	public int getFilterPreviewImageFitHeight() {
		return 400;
	}

	@Override
	public int getFilterPreviewImageFitWidth() {
		return 400;
	}

	public Job getJob() {
		return job;
	}

	protected abstract JobParts getJobParts();

	/**
	 * Usable only when hasOutPanels() is true, because opOutput is never created otherwise.
	 */
	public ListOutputHelper getListOutHelper() {
		return opOutput.getListOutHelper();
	}

	protected abstract PopOver.ArrowLocation getRotatePopupArrowLocation();

	protected abstract void handleCbPresetSelected(String newValue);

	protected abstract boolean hasFilterPanelFlicker();

	protected abstract boolean hasFilterPanelMeta();
	
	protected abstract boolean hasFilterPanelNoise();
	
	protected abstract boolean hasFilterPanelOverlays();

	protected abstract boolean hasLoopPanel();

	protected abstract boolean hasOutPanels();

	@FXML
	public void initialize() {
		// subPanels is still empty on a fresh instance, so this refresh does nothing until panels
		// exist.
		updateUiFromJob();
		initSubPanels();
	}

	
	protected void initSubPanels(){
		// The app must be an FxApp, or this cast throws; its feature set decides the optional
		// panels below.
		IAppFeatures appfeat = ((FxApp)getContext().getApp()).getFace().getFeatures();
		
		// fill the filter panel with sub controls 
		String fxml = AppFace.get().getFxml(COLORPANEL_FXML, PANELSSUBFLDR);
		// Each cast must match the controller class of the loaded FXML, or a ClassCastException is
		// thrown.
		fpColor = (FilterPanelBasicColor)FilterPanelBase.create(fxml, getContext());
		subPanels.add(fpColor);
		
		fpFisheye = (FilterPanelFishEye)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelFishEye", PANELSSUBFLDR), getContext());
		subPanels.add(fpFisheye);
		
		fpEffect = (FilterPanelEffect)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelEffect", PANELSSUBFLDR), getContext());
		subPanels.add(fpEffect);

		fpTiltShift = (FilterPanelTiltShift)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelTiltShift", PANELSSUBFLDR), getContext());
		subPanels.add(fpTiltShift);

		fpSharpness = (FilterPanelSharpness)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelSharpness", PANELSSUBFLDR), getContext());
		subPanels.add(fpSharpness);

		// The noise panel needs both the "denoise" feature and the subclass hook. Flicker and meta
		// follow the same rule; rounded corners depend on the feature alone, and overlays on the
		// hook alone.
		if (appfeat.hasFeature("denoise") 
		&& hasFilterPanelNoise() )
		{
			fpNoise = (FilterPanelNoise)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelNoise", PANELSSUBFLDR), getContext());
			subPanels.add(fpNoise);
		}
		
		fpRotate = (FilterPanelRotateCrop)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelRotateCrop", PANELSSUBFLDR), getContext());
		// Whether the rotate/crop control sizes itself to the output settings comes from an
		// overridable hook.
		fpRotate.getRotCropControl().setSetSizeToOutputSettings(isSetRotCropSizeToOutputSettings());
		subPanels.add(fpRotate);

		fpShake = (FilterPanelShake)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelShake", PANELSSUBFLDR), getContext());
		subPanels.add(fpShake);

		if (appfeat.hasFeature("deflicker")
		&& hasFilterPanelFlicker() )
		{
			fpFlicker = (FilterPanelFlicker)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelFlicker", PANELSSUBFLDR), getContext());
			subPanels.add(fpFlicker);
		}
		
		fpSpeed = (FilterPanelSpeed)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelSpeed", PANELSSUBFLDR), getContext());
		subPanels.add(fpSpeed);

		if (appfeat.hasFeature("rc")) {
			fpRounded = (FilterPanelRoundedCorner)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelRoundedCorner", PANELSSUBFLDR), getContext());
			subPanels.add(fpRounded);
		}
		
		if (hasFilterPanelOverlays() ){
			fpOverlays = (FilterPanelOverlays)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelOverlays", PANELSSUBFLDR), getContext());
			subPanels.add(fpOverlays);
		}

		if (appfeat.hasFeature("metadata")
		&& hasFilterPanelMeta())
		{
			fpMeta = (FilterPanelMeta)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelMeta", PANELSSUBFLDR), getContext());
			subPanels.add(fpMeta);
		}
		

		
		// load output panels: loop, output and video preview
		if (hasLoopPanel()){
			opLoop = (OutPanelLoop)OutPanelBase.create(AppFace.get().getFxml("OutPanelLoop", PANELSSUBFLDR), getContext());
			subPanels.add(opLoop);
		}

		// The output panel and the video preview panel are always created together.
		if (hasOutPanels()){
			opOutput = (OutPanelOutput)OutPanelBase.create(AppFace.get().getFxml("OutPanelOutput", PANELSSUBFLDR), getContext());
			subPanels.add(opOutput);
			
			opVideoPreview = (OutPanelVideoPreview)OutPanelBase.create(AppFace.get().getFxml("OutPanelVideoPreview", PANELSSUBFLDR), getContext());
			subPanels.add(opVideoPreview);
		}
		

		// finally, add panels to fxVboxFilters
		
		for (SubPanel fpb : subPanels) {
			// Each panel's fxTpRoot is appended, so the list order above is the on-screen order.
			fxVboxFilters.getChildren().add(fpb.fxTpRoot);
		}
	}
	
	
	protected abstract boolean isMultiFrameDenoiseAvailable();


	/**
	 * Default for the rotate/crop sizing hook; subclasses may override it.
	 */
	protected boolean isSetRotCropSizeToOutputSettings() {
		return false;
	}

	public void setEditor(IEditor edt) {
		this.editor = edt;
	}

	/**
	 * For image input, video-only nodes are removed from the scene but stay in subPanels, so they
	 * are still refreshed and bound. A null job clears the field; panels still get this as their
	 * parent but no model.
	 */
	public void setJob(Job jm) {
		this.job = jm;

		// image file as input => remove video-specific panels
		if (this.job != null && this.job.getInputFile().isImage()){
			// From the output panel only its video section is removed; the other panels lose their
			// whole root.
			if (opOutput != null)
				FxTools.getInstance(getContext()).removeNodeFromParent(opOutput.fxVbOutputVideoStuff);
			if (fpShake != null)
				FxTools.getInstance(getContext()).removeNodeFromParent(fpShake.fxTpRoot);
			if (fpSpeed != null)
				FxTools.getInstance(getContext()).removeNodeFromParent(fpSpeed.fxTpRoot);
			if (fpFlicker != null)
				FxTools.getInstance(getContext()).removeNodeFromParent(fpFlicker.fxTpRoot);
			if (opVideoPreview != null)
				FxTools.getInstance(getContext()).removeNodeFromParent(opVideoPreview.fxTpRoot);
		}
		updateUiFromJob();
		triggerJobSet();
		
		for (SubPanel fpb : subPanels) {
			fpb.setParent(this);
			if (this.job != null){
				fpb.setModel(job, getJobParts());
			}
		}
	}
	
	/**
	 * Runs the observers in list order and skips null entries.
	 */
	private void triggerJobSet(){
		for (Delegs.VoidObserver obs : obsJobSet){
			if (obs != null){
				obs.invoke();
			}
		}
	}

	protected void unbind() {
		for (SubPanel fpb : subPanels){
			fpb.unbind();
		}
	}

	/**
	 * Refreshes each sub-panel's controls from its model, in list order; this does nothing before
	 * initSubPanels.
	 */
	public void updateUiFromJob() {
		for (SubPanel sp : subPanels){
			sp.updateUi();
		}
	}
}
