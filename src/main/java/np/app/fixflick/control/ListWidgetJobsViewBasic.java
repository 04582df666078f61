/*
 * A job row widget that shows one job's input path, metadata and a row of toggle buttons, each
 * tied to whether one processing part of the job is enabled. bind() and unbind() connect and
 * disconnect the toggles and the job's enabled flags in both directions, and show() copies the
 * model state onto the controls. Clicking a toggle closes any open popover, selects this job in
 * the jobs list, and for some parts opens a settings popover. Each popover gets a callback that
 * calls show() so edits made there reach the toggles. showDetails() adds or removes the video-only
 * toggles to match the input type, and initialize() drops buttons for features the app does not
 * offer.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.PresetReader;

import org.op.tools.app.AppFace;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class ListWidgetJobsViewBasic extends ListWidgetJobsViewWithCutSection
{

	/**
	 * Holds callbacks handed to popovers, kept in a field so the same Runnable instance is reused
	 * across every popover this widget opens.
	 */
	private class Lr
	{
		/**
		 * Passed to each popover as its update callback; calling show() re-reads the job into the
		 * toggles, labels, thumbnail and range slider after the popover changes the job.
		 */
		public final Runnable runJobUpdatedInPopOver = new Runnable()
		{

			@Override
			public void run()
			{
				show();
			}
		};
	}

	private final Lr lr = new Lr();

	@FXML
	public HBox fxHboxTnContainer;

	@FXML
	public Button fxBtnOutput;

	@FXML
	public Button fxBtnLpl;

	@FXML
	public ToggleButton fxTbFisheye;

	@FXML
	public ToggleButton fxTbSharpen;

	@FXML
	public ToggleButton fxTbNoise;

	@FXML
	public ToggleButton fxTbShake;

	@FXML
	public ToggleButton fxTbSpeed;

	@FXML
	public ToggleButton fxTbFlicker;

	@FXML
	public ToggleButton fxTbEffect;
	
	@FXML
	public ToggleButton fxTbNoAudio;

	@FXML
	public ToggleButton fxTbRot;
	
	@FXML
	public ToggleButton fxTbExposure;
	
	@FXML
	public ToggleButton fxTbTiltShift;
	
	/**
	 * Parent of the toggle row; showDetails() removes and re-inserts the video-only toggles here,
	 * so their position depends on this box's last child.
	 */
	@FXML
	public HBox fxHBoxToggleButtons;

	public ListWidgetJobsViewBasic(IContext ctx)
	{
		super(ctx);
	}

	@Override
	protected void bind()
	{
		super.bind();
		// With no job nothing is bound, so the toggles stay free and show() sets them all to
		// unselected instead.
		if (job != null)
		{
			JobParts jps = job.getJobParts();
			PropertyBinding.bindBidirectional(fxTbEffect.selectedProperty(), jps.getEffect().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbFlicker.selectedProperty(), jps.getFlicker().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbFisheye.selectedProperty(), jps.getFisheye().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbSharpen.selectedProperty(), jps.getSharpen().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbNoise.selectedProperty(), jps.getNoise().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbShake.selectedProperty(), jps.getShake().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbSpeed.selectedProperty(), jps.getSpeed().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbRot.selectedProperty(), jps.getRotateCrop().enabledProperty());
			PropertyBinding.bindBidirectional(fxTbNoAudio.selectedProperty(), job.getOutputSettings().removeAudioProperty());
			PropertyBinding.bindBidirectional(fxTbTiltShift.selectedProperty(), jps.getTiltShift().enabledProperty());
			// The exposure toggle may be absent from the loaded layout, so every use of it is
			// null-checked; the other toggles are used without a check.
			if (null !=fxTbExposure) 
			{
				PropertyBinding.bindBidirectional(fxTbExposure.selectedProperty(), jps.getColor().enabledProperty() );
			}

			// The metadata label is only set when metadata exists; otherwise it keeps whatever
			// text it already had.
			fxHyPath.setText(job.getInputFile().getFileName());
			if (job.getMeta() != null)
				fxLblMeta.setText(job.getMeta().getMetaInfo());
		}

	}

	@FXML
	public void fxHandleBtnLpl()
	{

		// Builds a fresh dialog on each click, fills it with the LPL presets read from storage and
		// the current job, and shows it under the "presetslqd" label; the null arguments leave
		// those dialog inputs unset.
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("LplPreviewDialog"));
		LplPreviewDialog sp = (LplPreviewDialog) fxrc.controller;
		List<Preset> lplpresets = new PresetReader(getContext()).readLplPresets();
		sp.setData(null, job, lplpresets, null);
		sp.show(fxrc, JavaApplication.getLabel("presetslqd"), false, null);

	}

	@FXML
	public void fxHandleBtnOutput()
	{

		// The job is selected before the popover opens, so the list selection matches the job
		// being edited.
		selectJobInList();

		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverOutput"));
		PopOverOutput ctrl = (PopOverOutput) fxrc.controller;
		ctrl.setJob(job);
		PopOverCreator poc = PopOverCreator.getInstance(getContext());
		// The popover is anchored to the output button, and the callback refreshes this widget
		// whenever the popover reports a job change.
		poc.createPopOver(fxBtnOutput, (Node) fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);

	}

	@FXML
	public void fxHandleTbEffect()
	{

		// Any popover still open is closed before another can be opened from this row.
		PopOverCreator.getInstance(getContext()).closeAllPops();

		selectJobInList();
		// JavaFX updates a toggle's selection before its action handler runs, so this reads the
		// new state: selected opens the settings popover, unselected also clears the effect's
		// enabled flag directly.
		if (fxTbEffect.isSelected())
		{
			FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverEffect"));
			PopOverEffect ctrl = (PopOverEffect) fxrc.controller;
			ctrl.setJob(job);
			PopOverCreator poc = PopOverCreator.getInstance(getContext());
			poc.createPopOver(fxTbEffect, (Node) fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
		}
		else
			job.getJobParts().getEffect().setEnabled(false);

	}
	
	@FXML
	public void fxHandleTbExposure()
	{

		PopOverCreator.getInstance(getContext()).closeAllPops();

		selectJobInList();
		if (fxTbExposure.isSelected())
		{
			FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverExposure"));
			PopOverExposure ctrl = (PopOverExposure) fxrc.controller;
			ctrl.setJob(job);
			PopOverCreator poc = PopOverCreator.getInstance(getContext());
			poc.createPopOver(fxTbExposure, (Node) fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
		}
		else
			job.getJobParts().getColor().setEnabled(false);

	}

	@FXML
	public void fxHandleTbFisheye()
	{

		PopOverCreator.getInstance(getContext()).closeAllPops();

		selectJobInList();
		// Unlike effect, exposure and rotation, there is no else branch, so deselecting the
		// fisheye toggle relies on the binding alone to clear the flag.
		if (fxTbFisheye.isSelected())
		{
			FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverCamera"));
			PopOverCamera ctrl = (PopOverCamera) fxrc.controller;
			ctrl.setJob(job);
			PopOverCreator poc = PopOverCreator.getInstance(getContext());
			poc.createPopOver(fxTbFisheye, (Node) fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);

		}

	}

	/**
	 * Flicker, audio removal, noise, shake, sharpen and tilt-shift have no popover; their toggles
	 * only flip the bound enabled flag, and the handler just closes popovers and selects the job.
	 */
	@FXML
	public void fxHandleTbFlicker()
	{
		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();

	}

	@FXML
	public void fxHandleTbNoAudio()
	{
		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();

	}

	@FXML
	public void fxHandleTbNoise()
	{
		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();

	}

	@FXML
	public void fxHandleTbRot()
	{
		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();
		if (fxTbRot.isSelected())
		{
			FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverRotation"));
			PopOverRotation ctrl = (PopOverRotation) fxrc.controller;
			ctrl.setJob(job);
			PopOverCreator poc = PopOverCreator.getInstance(getContext());
			poc.createPopOver(fxTbRot, (Node) fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
		}
		else
			job.getJobParts().getRotateCrop().setEnabled(false);

	}

	@FXML
	public void fxHandleTbShake()
	{
		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();

	}

	@FXML
	public void fxHandleTbSharpen()
	{

		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();

	}

	@FXML
	public void fxHandleTbSpeed()
	{
		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();
		// show() runs before the popover is created, so the widget reflects the current model when
		// the speed settings open.
		show();
		if (fxTbSpeed.isSelected())
		{
			FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverSpeed"));
			PopOverSpeed ctrl = (PopOverSpeed) fxrc.controller;
			ctrl.setJob(job);
			PopOverCreator poc = PopOverCreator.getInstance(getContext());
			poc.createPopOver(fxTbSpeed, (Node) fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);

		}

	}
	
	

	
	@FXML
	public void fxHandleTbTiltShift()
	{
		PopOverCreator.getInstance(getContext()).closeAllPops();
		selectJobInList();

	}

	@Override
	protected String getPlayerFxmlFile()
	{
		// This widget embeds the compact "VideoPlayerMiniV" player layout rather than the parent's
		// default.
		return AppFace.get().getFxml("VideoPlayerMiniV");

	}

	@FXML
	public void initialize()
	{
		// Starts with no job so the type style classes are cleared and the video-only toggles keep
		// their layout positions.
		showDetails(null);
		IAppFeatures appfeat = ((FxApp) getContext().getApp()).getFace().getFeatures();
		// Buttons for features the app lacks are removed from their parents; showDetails() later
		// checks "deflicker" again so the flicker toggle is not re-added.
		if (!appfeat.hasFeature("lpl"))
		{
			FxTools.getInstance(getContext()).removeNodeFromParent(fxBtnLpl);
		}
		if (!appfeat.hasFeature("deflicker"))
			FxTools.getInstance(getContext()).removeNodeFromParent(fxTbFlicker);

		if (!appfeat.hasFeature("denoise"))
			FxTools.getInstance(getContext()).removeNodeFromParent(fxTbNoise);
	}

	/**
	 * Makes this job the selection in the owning jobs list so that list-level actions apply to the
	 * row being edited.
	 */
	private void selectJobInList()
	{
		try
		{
			// If the job is already part of the selection, a multi-selection is left intact;
			// otherwise the selection is replaced by this job alone.
			if (!jobsView.fxListJobs.getSelectionModel().getSelectedItems().contains(job))
			{
				jobsView.fxListJobs.getSelectionModel().clearSelection();
				jobsView.fxListJobs.getSelectionModel().select(job);
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void show()
	{
		super.show();
		if (job != null)
		{
			JobParts jps = job.getJobParts();
			// Copies each part's enabled flag onto its toggle; setSelected on a toggle does not
			// fire its action handler, so no popover opens here.
			if (null != fxTbExposure) fxTbExposure.setSelected(jps.getColor().isEnabled());
			fxTbTiltShift.setSelected(jps.getTiltShift().isEnabled());
			fxTbEffect.setSelected(jps.getEffect().isEnabled());
			fxTbFlicker.setSelected(jps.getFlicker().isEnabled());
			fxTbFisheye.setSelected(jps.getFisheye().isEnabled());
			fxTbRot.setSelected(jps.getRotateCrop().isEnabled());
			fxTbNoise.setSelected(jps.getNoise().isEnabled());
			fxTbShake.setSelected(jps.getShake().isEnabled());
			fxTbNoAudio.setSelected(job.getOutputSettings().isRemoveAudio());
			fxTbSharpen.setSelected(jps.getSharpen().isEnabled());
			fxHyPath.setText(job.getInputFile().getFileName());
			if (job.getMeta() != null)
				fxLblMeta.setText(job.getMeta().getMetaInfo());
			// Thumbnail and range slider are refreshed only when there is a job; the empty branch
			// leaves them as they are.
			updateThumbnail();
			initRangeSlider();
		}
		else
		{
			// With no job every toggle is cleared and the path and metadata labels are emptied.
			if (null !=fxTbExposure) fxTbExposure.setSelected(false);
			fxTbTiltShift.setSelected(false);
			fxTbEffect.setSelected(false);
			fxTbFlicker.setSelected(false);
			fxTbFisheye.setSelected(false);
			fxTbRot.setSelected(false);
			fxTbNoise.setSelected(false);
			fxTbShake.setSelected(false);
			fxTbSpeed.setSelected(false);
			fxTbNoAudio.setSelected(false);
			fxHyPath.setText("");
			fxLblMeta.setText("");
		}

	}
	
	/**
	 * Left empty, so expected-size updates change nothing in this view.
	 */
	@Override
	protected void updateExpectedSizeUi()
	{
		
	}

	@Override
	public void showDetails(Job jm)
	{
		
		super.showDetails(jm);
		// Both type classes are removed first so a widget reused for another job never carries
		// both.
		fxRoot.getStyleClass().remove("jobwidgetvideo");
		fxRoot.getStyleClass().remove("jobwidgetphoto");

		if (job != null)
		{
			// Image jobs drop the four video-only toggles; List.remove on a child that is already
			// gone does nothing, so repeated calls are harmless.
			if (job.getInputFile().isImage())

			{
				fxRoot.getStyleClass().add("jobwidgetphoto");
				fxHBoxToggleButtons.getChildren().remove(fxTbShake);
				fxHBoxToggleButtons.getChildren().remove(fxTbSpeed);
				fxHBoxToggleButtons.getChildren().remove(fxTbNoAudio);
				fxHBoxToggleButtons.getChildren().remove(fxTbFlicker);

			}
			else
			{
				// The range slider and cut section are refreshed from the model only for video
				// input.
				initRangeSlider();
				updateCutSectUiFromModel();
				fxRoot.getStyleClass().add("jobwidgetvideo");
				// video-only buttons go back in before the last child
				if (!fxHBoxToggleButtons.getChildren().contains(fxTbShake))
				{
					// Each insert goes at size() - 1, so the last child stays last and the
					// buttons land in this order just before it; fxTbFlicker only returns when the
					// app offers deflicker. Only fxTbShake is checked, so all four are assumed to
					// be out together, as the image branch leaves them.
					fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbShake);

					// With children [A, B, Last], shake goes in at index 2 giving [A, B, Shake,
					// Last], and the next insert at index 3 lands before Last again. When
					// deflicker is missing, speed directly follows shake.
					if (((FxApp) getContext().getApp()).getFace().getFeatures().hasFeature("deflicker"))
						fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbFlicker);
					fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbSpeed);
					fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbNoAudio);
				}
			}

		}

	}

	@Override
	protected void unbind()
	{
		// Detaches the same toggle and property pairs that bind() attached, so it must run while
		// job still refers to the job that was bound; otherwise the old job's flags would stay
		// tied to these toggles.
		super.unbind();
		if (job != null)
		{
			JobParts jps = job.getJobParts();
			if (null !=fxTbExposure) PropertyBinding.unbindBidirectional(fxTbExposure.selectedProperty(), jps.getColor().enabledProperty() );
			PropertyBinding.unbindBidirectional(fxTbTiltShift.selectedProperty(), jps.getTiltShift().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbFlicker.selectedProperty(), jps.getFlicker().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbEffect.selectedProperty(), jps.getEffect().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbFisheye.selectedProperty(), jps.getFisheye().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbSharpen.selectedProperty(), jps.getSharpen().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbNoise.selectedProperty(), jps.getNoise().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbShake.selectedProperty(), jps.getShake().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbRot.selectedProperty(), jps.getRotateCrop().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbSpeed.selectedProperty(), jps.getSpeed().enabledProperty());
			PropertyBinding.unbindBidirectional(fxTbNoAudio.selectedProperty(), job.getOutputSettings().removeAudioProperty());

		}
		else
			this.job = null;

	}

}
