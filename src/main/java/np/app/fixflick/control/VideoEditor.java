/*
 * Controls a video editing view. It keeps a job's cut sections in an observable list that the list
 * view displays, hosts a player and a filters panel, and drives thumbnail extraction. initialize
 * binds the export radio buttons and the list, builds the filters panel and starts the delayed
 * update thread. setJob then fills the sections, hands the job to the filters panel, loads the
 * player and registers for data resets, so it relies on the panel that initialize created. stop
 * and resume pause and restart the player and the thumbnail extractor together.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.view.ListCellCutSection;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoEditor extends EditorBase {
	
	/**
	 * Mirrors the job's cut section list for the list view. addSection and removeCutSection change
	 * both lists, and handleJobDataReset rebuilds this one from the job.
	 */
	protected final ObservableList<CutSection> cutSections = FXCollections.observableArrayList();
	protected VideoPlayerV player;
	@FXML public  Button fxBtnAddCutSect;
	@FXML public  AnchorPane playerRoot;
	@FXML public  AnchorPane fxPlayerPane;
	@FXML public  AnchorPane fxAnchorRight;
	@FXML public  AnchorPane fxRoot;
	@FXML public  Node fxImgLoader;
	@FXML public  ImageView fxImgExportOor;
	@FXML public  ListView<CutSection> fxListCutSections;
	@FXML public  VBox fxVboxPlayer;
	@FXML public  VBox fxVbCutSections;
	@FXML public  HBox fxHboxAddSect;
	@FXML public  SplitPane fxSplitPlayer;
	/**
	 * Created here so that initialize can attach both radio buttons to it, which makes the
	 * individual and merged choices mutually exclusive.
	 */
	@FXML public ToggleGroup fxGroupSectionExport = new ToggleGroup();
	@FXML public  RadioButton fxRbSectIndividual;
	@FXML public  RadioButton fxRbSectMerged;
	
	protected Job job = null;
	/**
	 * Fraction of the split pane height given to the player, recomputed by handlePlayerResized and
	 * applied later on the FX thread.
	 */
	private float playerDividerPosition=0.5f;
	protected FiltersPanel fp;
	private JobsViewAdvanced jobsView= null;
	File downsizedVideoForThumnbails=null;
	VideoEditorThumbsExtractController thumbsExtract;
	
	{
		// Instance initializers run right after the superclass constructor, so this sees whatever
		// context that constructor stored.
		thumbsExtract = new VideoEditorThumbsExtractController( getContext());
	}
	
	
	public VideoEditor(IContext ctx) {
		super(ctx);
	}
	
	/**
	 * Appends one section to both the job and the visible list and marks the job changed. Export
	 * options become enabled once there are at least two sections.
	 */
	protected void addSection() {
		
		CutSection cs = new CutSection(job);
		job.getCutSections().add(cs);
		job.changed(false);
		cutSections.add(cs);
		enableCutSectionExportOptions();
		
	}
	
	
	@Override public void analyzeVideo(final Delegs.BooleanObserver callback) {
		try
		{
			// Playback and thumbnail extraction are stopped for the analysis and resumed in its
			// callback. If starting the analysis throws, the editor is resumed and the callback
			// receives false.
			stop();
			new VideoAnalysisRunner(job).analyzeVideo(new Delegs.BooleanObserver() {
				@Override public void invoke(boolean value)
				{
					VideoEditor.this.resume();
					if (callback!=null) callback.invoke(value);
				}
			});
		}
		catch (Exception e) {
			log(e);
			resume();
			if (callback!=null) callback.invoke(false);
		}
	}
	
	/**
	 * Appends without clearing, so callers must clear cutSections first or the sections appear
	 * twice. Selecting the first row gives setCutSectionStart and setCutSectionEnd a target.
	 */
	protected void createCutSections() {
		for (CutSection  cs :job.getCutSections().getList())
			cutSections.add(cs);
			
		if (cutSections.size()>0) fxListCutSections.getSelectionModel().select(0);
		enableCutSectionExportOptions();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		player.dispose();
		PopOverCreator.getInstance(getContext()).closeAllPops();
	}

	/**
	 * Choosing between individual and merged export only matters with several sections: with one
	 * section both buttons are disabled, and with two both are enabled.
	 */
	private void enableCutSectionExportOptions()
	{
		try
		{
			boolean enabled = cutSections.size() > 1;
			if (null != fxRbSectIndividual) fxRbSectIndividual.setDisable(!enabled);
			if (null != fxRbSectMerged) fxRbSectMerged.setDisable(!enabled);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@FXML public void fxHandleBtnAddSection() {
		addSection();
	}

	@FXML public void fxHandleKeyPressed(KeyEvent ke) {
	}

	/**
	 * If neither button ends up selected, the selection is restored from the job's output
	 * settings. Otherwise the user's choice is written back to the job.
	 */
	@FXML public void fxHandleToggleSectionExport()
	{
		if (!fxRbSectIndividual.isSelected() && !fxRbSectMerged.isSelected())
		{
			fxRbSectIndividual.setSelected(job.getOutputSettings().isExportSectionsIndividually());
			fxRbSectMerged.setSelected(!fxRbSectIndividual.isSelected());
		}
		else
		{
			job.getOutputSettings().setCutSectionsExportIndividually(fxRbSectIndividual.isSelected());
		}
	}

	public ObservableList<CutSection> getCutSections()
	{
		return cutSections;
	}
	
	@Override public Stage getEditorDialogStage() {
		return ((FxApp)getContext().getApp()).getMainStage();
	}
	
	@Override public FiltersPanel getFiltersPanel() {		return fp;	}
	@Override public Job getJob() {	return job;}
	@Override public PlayerAnchorPane getPlayer() {	return player;}
	
	
	protected void handleJobDataReset()
	{
		cutSections.clear();
		createCutSections();
		
		
		
	}
	public void handlePlayerResized()
	{
		if (null == fxSplitPlayer || null == player || null==playerRoot) return;
		try
		{
			
			// Clamping the aspect to at least 1 avoids dividing by zero and gives portrait video a
			// square-sized area. For example, width 800 and aspect 1.6 give 500 + 40 = 540 px; a
			// 600 px split pane then gives 0.9, capped at 0.95.
			float aspect = Math.max(1f, player.getAspectRatio());
			float ph = (float) (playerRoot.getWidth() / aspect + 40);
			float sh = (float) fxSplitPlayer.getHeight();
			playerDividerPosition = (float)Math.min(.95, ph / sh);
			
			// The divider is set in a later FX pulse, so it is applied after the current resize
			// has been laid out.
			Platform.runLater(new Runnable()
			{
				@Override public void run()
				{
					fxSplitPlayer.setDividerPosition(0, playerDividerPosition);
				}
			});
		}
		catch (Exception e)
		{
		}
	}
	public void hideLoaderImage() {
		if (fxImgLoader.isVisible()) fxImgLoader.setVisible(false);
	}
	
	@Override public void initFilterPanel() {
		
		
		// Loads a fresh filters panel, links it to this editor and the current job, and mounts it
		// in the right pane when that pane exists.
		FxRootControl fxrcFiltPanel = FiltersPanel.getNewFiltersPanel(getContext());
		fp= (FiltersPanel) fxrcFiltPanel.controller;
		fp.setEditor(this);
		fp.setJob(job);

		if (null != fxAnchorRight) fxAnchorRight.getChildren().add((AnchorPane)fxrcFiltPanel.root);
	}

	@FXML public void initialize()
	{
		// Kills any ffmpeg processes tracked by the context before this editor starts. The player
		// is not built here but later in setJob.
		FfMpegExecutor.destroyAll(getContext());
		this.fxRbSectIndividual.setToggleGroup(fxGroupSectionExport);
		this.fxRbSectMerged.setToggleGroup(fxGroupSectionExport);		
		
		
		fxListCutSections.setItems(cutSections);
		
		
		initFilterPanel();
		startDelayedUpdateThread();
		enableCutSectionExportOptions();
	}
	
	private void initList()
	{
		fxListCutSections.setCellFactory(new Callback<ListView<CutSection>,ListCell<CutSection>>()
		{
			
			@Override
			public ListCell<CutSection> call(ListView<CutSection> param)
			{
				return new ListCellCutSection(VideoEditor.this);
			}
		});
	}
	
	private void initPlayer() {
		
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("VideoPlayerV"));
		player= (VideoPlayerV) fxrc.controller;
		player.setJob(job);
		player.setVideoEditor(this);
		// playerRoot is replaced by the loaded root and put first in the player box. Each width
		// change then recomputes the divider.
		playerRoot =(AnchorPane) fxrc.root;
		fxVboxPlayer.getChildren().add(0,playerRoot);
		playerRoot.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				handlePlayerResized();
			}
		});
		
		initList();
	}

	@Override public boolean isInitFinished() {		return true;	}
	
	@Override
	protected void quickUpdatePreview() {
		// Previews only while no jobs view is set or that view is showing.
		if (jobsView==null || jobsView.isShowing()) {
			if (player!=null) {

				player.updateFiltersQuick();
			}
		}
		
	}
	
	public void removeCutSection(CutSection cutSectModel) {
		
		// The last section is never removed. Instead it is reset to span from frame 0 to the job's
		// frame count.
		if (cutSections.size()>1) {
			job.getCutSections().remove(cutSectModel);
			cutSections.remove(cutSectModel);
			job.changed(false);
		} else {
			cutSectModel.setStartFrame(0);
			cutSectModel.setEndFrame(player.getJobFramesCount());
		}
		enableCutSectionExportOptions();
		
	}
	
	@Override public void resume() {
		super.resume();
		try {
			player.resume();
			thumbsExtract.start();
		} catch (Exception e) {}
	}
	
	public void setCutSectionEnd(int i) {
		// Applies to the selected section only. With no selection the call throws, the exception
		// is swallowed and nothing changes.
		try {fxListCutSections.getSelectionModel().getSelectedItem().setEndFrame(i);} catch (Exception e) {}
	}
	
	public void setCutSectionStart(int i) {
		try {fxListCutSections.getSelectionModel().getSelectedItem().setStartFrame(i);} catch (Exception e) {}
	}

	@Override
	public boolean setJob(Job j)
	{
		try
		{
			// While this flag is true, updateFilterCacheAndShowCurrentFrame returns at once. The
			// finally block clears it even if a step throws.
			isInitJob = true;
			job = j;
			createCutSections();
			fp.setJob(job);
			
			
			setJobInitPlayer();
			thumbsExtract.setJob(job);

			return true;
		}
		finally
		{			isInitJob= false;		}
	}

	private void setJobInitPlayer()
	{
		// The radio buttons are synced from the job before the player is loaded. The observer is
		// added on every call, so each setJob call registers one more reset handler on that job.
		boolean exportSectionsIndividually = job.getOutputSettings().isExportSectionsIndividually();
		fxRbSectIndividual.setSelected(exportSectionsIndividually);
		fxRbSectMerged.setSelected(!exportSectionsIndividually);
		initPlayer();
		job.observersDataReset.add(new Delegs.VoidObserver()
		{

			@Override
			public void invoke()
			{
				handleJobDataReset();
			}
		});
	}
	
	@Override public void setJobsView(JobsViewAdvanced jva) {		jobsView = jva;	}
	
	public void startExtractVideoThumbnails() {
		thumbsExtract.start();
	}
	
	@Override public void stop() {
		super.stop();
		try
		{
			player.stop();
			thumbsExtract.stop();
		}
		catch (Exception e)
		{ }
	}
	public void stopExtractVideoThumbnails() {
		thumbsExtract.stop();
	}
	
	// Dims the video and shows the marker when the shown frame lies outside the active cut sections.
	public void updateExportOor() {
		try {
			int showing = player.getShowingFrameIndex();
			boolean isOor = !job.getCutSections().isFrameInActiveCutSection(showing);
			if (!isOor) {
				if (null != fxImgExportOor) fxImgExportOor.setVisible(false);
				// Frames inside an active section are shown at full opacity, and frames outside it
				// at half opacity with the marker visible.
				player.fxImgVideo.setOpacity(1D);
			}
			else
			{
				if (null != fxImgExportOor) fxImgExportOor.setVisible(true);
				player.fxImgVideo.setOpacity(0.5D);
			}
		} catch (Exception ex) {
			log(ex);
		}
	}
	
	@Override
	public void updateFilterCacheAndShowCurrentFrame() {
		
		// Skips filter refreshes while setJob is still wiring up the job.
		if (isInitJob) return;
		if (jobsView==null || jobsView.isShowing()) {
			if (player!=null) {

				player.updateFilters();
			}
		}
		
		
	}
}
