/*
 * Base for filter panels placed in a parent container: the checkbox fxChkFix switches the filter
 * on or off, expands the titled pane and enables the panel's content. The enabled flag is read and
 * written on the job-wide property when the parent has no cut section, and otherwise on the job
 * part. At license level 2 a key icon is put in front of the checkbox when the job part is a paid
 * feature, re-checked in enableControls and whenever the options store notifies its observers.
 * Subclasses supply the job part, the enabled property and the enabling of their own sub-controls.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.FilterImagePreviewDefault;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.IFilterImagePreview;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobLiteLicenseChecker;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;

public abstract class FilterPanelBase extends SubPanel {

	public static String CSS_SELECTED_LBL = "";

	/**
	 * Loaded once and shared by all panels.
	 */
	private static final Image IMGKEY = new Image(AppFace.get().getImageResource("icon-key-psblue.png").toExternalForm());
	
	/**
	 * The controller named in the FXML must be a FilterPanelBase subclass; nothing else is
	 * attached here.
	 */
	public static FilterPanelBase create(String fxml, IContext ctx) {
		
		FxRootControl fxrc = FxTools.getInstance(ctx).load(fxml);
		return (FilterPanelBase) fxrc.controller;
	}
	
    protected IFilterImagePreview filtPreviewGetter = new FilterImagePreviewDefault();
	
	@FXML
	public AnchorPane fxApRoot;

	@FXML
	public CheckBox fxChkFix;

	private ImageView fxImgPaidFeature;

	@FXML 
	public Label fxLblFilterName, fxLblFilterIcon;
	
    public FilterPanelBase(IContext ctx){
		super(ctx);
		// @FXML fields are still null inside the constructor, so only the icon, tooltip and
		// observer are made here, and the icon is placed later by showHideLiteLicenseKeyIcon.
		initLiteLicenseChecking(ctx);
	}
    
	@Override
	protected void enableControls() {
		// Order: the root first, then the subclass's sub-controls, then the license icon.
		enableRootFromChk();
		enableSubControls();
		showHideLiteLicenseKeyIcon();
	}

	@Override
	protected void enableFilter() {
		setFilterEnabled(fxChkFix.isSelected());
	}

	@Override
	public void enableRootFromChk() {
		fxApRoot.setDisable(!fxChkFix.isSelected());
	}

	protected abstract void enableSubControls();

	@FXML
	public void fxHandleChkFix() {
		// Checking expands the titled pane, unchecking collapses it.
		fxTpRoot.setExpanded(fxChkFix.isSelected());
	}

	public CutSection getCutSection() {
		return parent.getCutSection();
	}

	/**
	 * Null while no parent is attached, which updateEditorPreview checks for.
	 */
	public IEditor getEditor() {
		if (parent != null)
			return parent.getEditor();
		else
			return null;
	}

	public abstract NpPropertyBoolean getEnabledBooleanProperty(Job jm);

	protected abstract JobPart getJobPart();

	@Override
	public void handleUiChangeEvent() {
		super.handleUiChangeEvent();
		setSelectedStyle();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		Control ctrls[] = new Control[] { fxChkFix };
		StandardEventsListener.initStandardEvents(ctrls, runs.callbackUi);
	}
	
	private void initLiteLicenseChecking(IContext ctx) {

		fxImgPaidFeature = FxTools.getInstance(ctx).getImageView(IMGKEY, 16);

		Tooltip tt = new Tooltip(JavaApplication.getLabel("featinfolite"));
		Tooltip.install(fxImgPaidFeature, tt);

		// When the app options change, the key icon is re-evaluated.
		AppOptionsStore.getInstance(getContext()).addObserver(0, new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				showHideLiteLicenseKeyIcon();
			}
		});

	}

	/**
	 * Without a cut section the job-wide property is read; with one, the job part's own flag.
	 */
	protected boolean isFilterEnabled() {
		if (parent.getCutSection() == null) {
			NpPropertyBoolean bp = getEnabledBooleanProperty(jobModel);
			return bp.get();
		} else {
			return getJobPart().isEnabled();
		}
	}

	@Override
	protected boolean isPanelSelected() {
		// Guards against calls made before FXML injection.
		return fxChkFix != null && fxChkFix.isSelected();
	}

	protected void setFilterEnabled(boolean enabled) {
		if (parent.getCutSection() == null) {
			NpPropertyBoolean bp = getEnabledBooleanProperty(jobModel);
			bp.set(enabled);
		} else {
			getJobPart().setEnabled(enabled);
		}
	}

	public void setFiltPreviewGetter(IFilterImagePreview filtPreviewGetter) {
		this.filtPreviewGetter = filtPreviewGetter;
	}
	
	@Override
	public void setModel(Job m, JobParts jps) {
		super.setModel(m, jps);
		updateUi();
	}

	@Override
	protected void setRootCheckBox() {
		fxChkFix.setSelected(isFilterEnabled());
	}
	
	private void showHideLiteLicenseKeyIcon() {
		// The icon is removed first, so repeated calls never add it twice, then inserted as the
		// first child of the checkbox's parent; an exception from the checker leaves it removed.
		FxTools.getInstance(getContext()).removeNodeFromParent(fxImgPaidFeature);
		// license level 2: lite license
		if (getContext().getApp().getLicenseLevel() == 2) {
			try {
				JobLiteLicenseChecker jlc = JobLiteLicenseChecker.getInstance(getContext());
				if (jlc.isPaidFeatureWithLiteLicense(getJobPart())) {
					Pane parent=(Pane) fxChkFix.getParent();
					parent.getChildren().add(0,fxImgPaidFeature);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void updateEditorPreview() {
		// the panel may not be attached to an editor yet
		if (null != getEditor())
			getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
	}

	
	public void updatePreviewWithCurrentFrame() {
	}
}
