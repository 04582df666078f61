/*
 * Configures the shared filters panel base for a whole job: it enables the flicker, metadata,
 * noise, overlay and output panels and disables the loop panel and multi-frame denoise. It has no
 * cut section and takes its job parts from the full job. Two static factories load the panel from
 * the FXML file or from FXML text. Both first unbind the previously loaded instance, so at most
 * one panel stays bound.
 */
package np.app.fixflick.control;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.CutSection;
import org.op.video.job.jobparts.JobParts;

public class FiltersPanel extends FiltersPanelBase {

	/**
	 * The controller loaded by the last factory call; each call replaces it after unbinding the
	 * old one.
	 */
	private static FiltersPanel openFiltersPanel = null;

	/** 
	 * Unbinds the previously opened panel and loads a new one
	 * with the given context. **/
	public static FxRootControl getNewFiltersPanel(IContext ctx) {
		if (null != openFiltersPanel)
			openFiltersPanel.unbind();
		
		FxRootControl fxrcFiltPanel = FxTools.getInstance(ctx).load(
				AppFace.get().getFxml("FiltersPanel"));
		// The cast requires that the loaded FXML names FiltersPanel as its controller.
		openFiltersPanel = (FiltersPanel) fxrcFiltPanel.controller;
		return fxrcFiltPanel;
	}
	
	/** Loads the panel from the given fxml text; the location of the
	 * FiltersPanel fxml file serves as base location. **/
	public static FxRootControl getNewFiltersPanelFromString(String fxml, IContext ctx) {
	
		if (null != openFiltersPanel)
			openFiltersPanel.unbind();
		
		// Stays null if the file path cannot be turned into a URL, and loading then goes ahead
		// without a base location.
		URL locUrl = null;
		try {
			locUrl = new File(AppFace.get().getFxml("FiltersPanel")).toURI().toURL();
		} catch (MalformedURLException e) {
		}
		
		FxRootControl fxrcFiltPanel = FxTools.getInstance(ctx).loadFromString(
				fxml, locUrl);
		openFiltersPanel = (FiltersPanel) fxrcFiltPanel.controller;
		return fxrcFiltPanel;
	}

	public FiltersPanel(IContext ctx) {
		super(ctx);
	}

	@Override
	public void closeOpenPops() {
		PopOverCreator.getInstance(getContext()).closeAllPops();

	}

	/**
	 * The whole job is edited, so no cut section is selected.
	 */
	@Override
	public CutSection getCutSection() {
		return null;
	}

	@Override
	protected JobParts getJobParts() {
		return job.getJobParts();
	}

	@Override
	protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
		return PopOver.ArrowLocation.RIGHT_CENTER;
	}

	@Override
	protected boolean hasFilterPanelFlicker() {
		return true;
	}

	@Override
	protected boolean hasFilterPanelMeta() {
		return true;
	}

	@Override
	protected boolean hasFilterPanelNoise() {
		return true;
	}

	@Override
	protected boolean hasFilterPanelOverlays() {
		return true;
	}

	@Override
	protected boolean hasLoopPanel() {
		return false;
	}

	@Override
	protected boolean hasOutPanels() {
		return true;
	}
	
	/**
	 * Preset selection from the combo box does nothing in this panel.
	 */
	@Override
	protected void handleCbPresetSelected(String preset) {

	}

	@Override
	protected boolean isMultiFrameDenoiseAvailable() {
	    return false;
	}

	protected boolean isUpdateVideoPreview() {

		return true;
	}

}
