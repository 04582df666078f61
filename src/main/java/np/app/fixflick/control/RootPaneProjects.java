/*
 * Base controller for the projects screen, which subclasses complete. It loads the job list view
 * and the toolbar from FXML, swaps an editor and its filter nodes into the layout when a project
 * opens, and hides them again on close. The observable job list is shared with the list view, and
 * every change to it is saved at once through JobPersistor. initialize creates projView and
 * toolbar, so it must run before addJobs, setRootScene or any open or close call. setRootScene
 * must run before openFile, which needs the scene's window. Subclasses supply export handling, the
 * settings FXML id and whether photos and videos may be opened.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.undo.UndoRedoTabSelection;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.meta.FileMetaReader;

public abstract class RootPaneProjects extends ContextOwner implements IRootPaneProjects, IToolbarDataProvider, IProjectsViewRootPane {

	/**
	 * Set only by setRootScene; openFile uses it as the dialog owner and to create jobs, so it
	 * must not be null by then.
	 */
	protected RootScene rootScene = null;
	/**
	 * Folder the user picked in getOutFolder because an input folder was not writable; later
	 * exports reuse it while it stays writable.
	 */
	protected String userSelectedFolder = null;

	@FXML	public TabPane fxTabFiltersPanel;
	@FXML	public Button fxBtnExport;
	@FXML	public Button fxBtnCloseProject;
	@FXML	public HBox fxHboxEditor;
	@FXML	public HBox fxHbToolbar;
	@FXML	public HBox fxHbHeader;
	@FXML	public VBox fxVboxDragHere;
	@FXML	public VBox fxVboxFilters;
	@FXML	public VBox fxVboxRightSide;
	@FXML	public SplitPane fxSplit;
	@FXML	public Button fxOutputSettingsButton;

	private Toolbar toolbar;

	@FXML	public HBox fxHbRoot;

	protected ProjectsView projView = null;

	/**
	 * Handed to projView through setJobList, so edits made by the list view also reach the
	 * listener added in the constructor.
	 */
	private final ObservableList<Job> jobs = FXCollections.<Job>observableArrayList();

	public RootPaneProjects(IContext ctx) {
		super(ctx);

		jobs.addListener(new ListChangeListener<Job>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends Job> c) {
				// Saves the whole list, not just the change, so each add, remove or reorder
				// rewrites the stored file list.
				JobPersistor.getInstance(getContext()).saveFilesList(jobs);
			}
		});
	}

	@Override
	public void addJobs(List<Job> jobs, boolean loadIntoEditor) {
		// Shows the left panel again if it was hidden because file-list restore is off, since
		// there are now jobs to show.
		noFileListRestoreOpenLeftPanel();

		// list selection may change so let's try to save selected index and do not trigger loading of selected job, then set selected index programmatically

		int sel = projView.fxListJobs.getSelectionModel().getSelectedIndex();
		projView.addJobs(jobs);
		if (!loadIntoEditor) {
			// Puts back the index captured before the add, so no added job is loaded into the
			// editor.
			projView.fxListJobs.getSelectionModel().select(sel);
		}
		else {
			if (jobs != null && jobs.size() > 0) {
				Job first = jobs.get(0);
				// Finds the first added job by identity (==); if that exact object is not among
				// the items, index stays -1 and nothing is loaded.
				int index = -1;
				for (int i = 0; i < projView.fxListJobs.getItems().size(); i++) {
					if (first == projView.fxListJobs.getItems().get(i)) {
						index = i;
						break;
					}
				}

				if(index >= 0)
				{
					// Selecting the index that is already selected fires no change event, so in
					// that case the selection handler is called directly to load the job.
					if(index != projView.fxListJobs.getSelectionModel().getSelectedIndex())
					{
						projView.fxListJobs.getSelectionModel().select(index);
					}
					else
					{
						projView.handleListSelectionChanged();
					}
				}
			}
		}
	}

	/**
	 * Stops the editor's playback before its UI is removed from fxHboxEditor.
	 */
	private void closeEditor() {
		if (projView.getOpenEditor() != null)
			projView.getOpenEditor().stop();
		fxHboxEditor.getChildren().clear();
	}

	@Override
	public void closeProject() {
		stopPlayer();
		closeEditor();

		if (null != fxBtnCloseProject)
			fxBtnCloseProject.setVisible(false);

		fxSplit.setVisible(false);
		fxVboxDragHere.setVisible(true);
		fxVboxFilters.setDisable(true);
	}

	@FXML
	public void fxHandleBtnCloseProject() {
		closeProject();
	}

	@FXML
	public abstract void fxHandleBtnExport();

	@FXML
	public void fxHandleBtnOpen() {
		openFile();
	}

	@FXML
	public void fxHandleHypOpen() {
		openFile();
	}

	@Override
	public IEditor getActiveEditor() {
		return projView.getOpenEditor();
	}

	/**
	 * Picks the export folder. A folder the user chose earlier wins if it is still writable; next
	 * comes the input file's folder. If that one is not writable, the user is told and asked for a
	 * directory, starting in the user dir. Returns null when the dialog is cancelled or the chosen
	 * folder is not writable.
	 */
	protected String getOutFolder(Job job) {
		FileTools ft = getContext().getTools().fileTools;

		//by user selection
		if (null != userSelectedFolder && userSelectedFolder.length() > 0 && ft.canWriteToFolder(userSelectedFolder)) {
			return userSelectedFolder;
		}

		//by file location
		String outFolder = ft.getPath(job.getInputFile().getFileName());
		if (!ft.canWriteToFolder(outFolder)) {
			FxDialogs.getInstance(getContext()).info(JavaApplication.getLabel("cnooutfldrt"), JavaApplication.getLabel("cnooutfldrm"));

			DirectoryChooser dc = new DirectoryChooser();
			dc.setInitialDirectory(new File(getContext().getTools().osTools.getUserDir()));

			// Modal dialog owned by the main stage; it returns null when cancelled.
			File f = dc.showDialog(((FxApp) getContext().getApp()).getMainStage());
			if (f != null && f.exists() && ft.canWriteToFolder(f.getAbsolutePath())) {
				userSelectedFolder = f.getAbsolutePath();
				return userSelectedFolder;
			}

			return null;
		}

		return outFolder;
	}

	@Override
	public Job getSelectedJobForCopy() {
		if (getActiveEditor() != null) {
			return getActiveEditor().getJob();
		}
		return null;
	}

	/**
	 * Holds at most one job, the active editor's; the list is empty when no editor is open.
	 */
	@Override
	public List<Job> getSelectedJobsForPasteReset() {
		List<Job> lst = new ArrayList<Job>();
		if (getActiveEditor() != null) {
			lst.add(getActiveEditor().getJob());
		}
		return lst;
	}

	protected abstract String getSettingsFxmlId();

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	private void handleHistListSelectionChanged() {

	}

	/**
	 * Pushes a tab switch onto the undo stack unless the tab pane's user data is Boolean true,
	 * which marks the switch as an undo step so it is not recorded again.
	 */
	private void handleTabSelectionChanged(Tab before, Tab after) {
		Object userData = fxTabFiltersPanel.getUserData();
		boolean isUndoStep = (userData != null) && (userData instanceof Boolean) && (Boolean) userData;
		if (!isUndoStep
				&& before != null && after != null) {
			getContext().getApp().getUndoRedo().push(new UndoRedoTabSelection(fxTabFiltersPanel, before, after));
		}
	}

	@FXML
	public void initialize() {
		// Stays hidden until openProject puts an editor in place.
		fxSplit.setVisible(false);
		initProjectsView();
		initToolbar();

		// Deferred with runLater, so the tutorial opens only after the FXML initialization has
		// finished.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				((FxApp) getContext().getApp()).showTutorial(false);
			}
		});

		if (null != fxTabFiltersPanel) {
			fxTabFiltersPanel.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

				@Override
				public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
					// If either index is -1 (no tab selected), tabs.get throws; the exception is
					// swallowed, so that change records no undo step.
					try {
						ObservableList<Tab> tabs = fxTabFiltersPanel.getTabs();
						RootPaneProjects.this.handleTabSelectionChanged(tabs.get(oldValue.intValue()), tabs.get(newValue.intValue()));
					}
					catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Loads ProjectsView, gives it the shared job list and this pane, and inserts its left side as
	 * the first child of fxHbRoot.
	 */
	private void initProjectsView() {
		String fxml = AppFace.get().getFxml("ProjectsView");
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxml);

		projView = (ProjectsView) fxrc.controller;
		projView.setJobList(jobs);
		projView.setRootPane(this);

		projView.showPresets(false);
		noFileListRestoreHideLeftPanel();
		projView.setShowing(true);

		fxHbRoot.getChildren().add(0, projView.fxVbLeftSide);

		projView.observersListChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				handleHistListSelectionChanged();
			}
		});
	}

	/**
	 * Loads the toolbar into fxHbToolbar and sets the static FileMetaReader flags from the
	 * subclass. The flags are static, so they apply to every FileMetaReader use, not just this
	 * pane.
	 */
	private void initToolbar() {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("Toolbar"));
		toolbar = (Toolbar) fxrc.controller;

		FileMetaReader.ALLOWPHOTO = isOpenPhotos();
		FileMetaReader.ALLOWVIDEO = isOpenVideos();

		toolbar.setFxmlSettings(AppFace.get().getFxml(getSettingsFxmlId()));
		toolbar.setOpenMultipleFiles(false);
		toolbar.setDataProvider(this);

		Pane toolbarPane = (Pane) fxrc.root;
		// Pinning the minimum height to the preferred height keeps the HBox from squeezing the
		// toolbar vertically.
		toolbarPane.setMinHeight(toolbarPane.getPrefHeight());
		HBox.setHgrow(toolbarPane, Priority.ALWAYS);

		fxHbToolbar.getChildren().add(toolbarPane);

	}

	public boolean isHandleAudioFiles() {
		return false;
	}

	protected boolean isOpenMultiple() {
		return false;
	}

	protected abstract boolean isOpenPhotos();

	protected abstract boolean isOpenVideos();

	private boolean isRestoreFileList() {
		return ((FxApp) getContext().getApp()).getPropertyBool("restorefileslist");
	}

	/**
	 * When file-list restore is off, removes the files pane, hides the collapse button and
	 * collapses the left panel. The hidden button is what noFileListRestoreOpenLeftPanel later
	 * checks.
	 */
	private void noFileListRestoreHideLeftPanel() {
		if (!isRestoreFileList()) {
			FxTools.getInstance(getContext()).removeNodeFromParent(projView.fxTpFiles);
			if (null != projView.fxBtnCollapse) {
				projView.fxBtnCollapse.setVisible(false);
				if (!projView.isCollapsed()) {
					projView.fxHandleBtnCollapse();
				}
			}
		}
	}

	private void noFileListRestoreOpenLeftPanel() {
		// After the first run the collapse button is visible again, so later calls do nothing; the
		// collapse handler is called again here to reopen the panel.
		if (!isRestoreFileList() && projView.fxBtnCollapse != null && !projView.fxBtnCollapse.isVisible()) {
			projView.fxBtnCollapse.setVisible(true);
			projView.fxHandleBtnCollapse();

			if (null != projView.fxTpPresets) {
				projView.fxTpPresets.setExpanded(true);
				projView.fxTpPresets.setCollapsible(false);
				// A preferred height of 2000 with no maximum lets the presets panes take the full
				// height of the left side.
				projView.fxTpPresets.setPrefHeight(2000);
				projView.fxTpPresets.setMaxHeight(Double.MAX_VALUE);
			}

			if (null != projView.fxTpPresetsLqd) {
				projView.fxTpPresetsLqd.setExpanded(true);
				projView.fxTpPresetsLqd.setCollapsible(false);
				projView.fxTpPresetsLqd.setPrefHeight(2000);
				projView.fxTpPresetsLqd.setMaxHeight(Double.MAX_VALUE);
			}
		}
	}

	/**
	 * Uses the single or the multiple open dialog, as isOpenMultiple says. Only if the first file
	 * exists is its directory saved and are all files passed to rootScene.createJobs; any
	 * exception is logged.
	 */
	private void openFile() {
		try {
			FileChooser fileChooser = FileChooserManager.createFileChooser(getContext(), false, true);
			List<File> opened = new ArrayList<File>();

			if (!isOpenMultiple()) {
				File f = fileChooser.showOpenDialog(rootScene.getWindow());
				// showOpenDialog returns null on cancel, which leaves a single null entry that the
				// check below rejects.
				opened.add(f);
			}
			else {
				opened = fileChooser.showOpenMultipleDialog(rootScene.getWindow());
			}

			if (opened != null && opened.size() > 0 && opened.get(0) != null && opened.get(0).exists()) {
				FileChooserManager.saveOpenedDir(getContext(), opened.get(0), 56);

				rootScene.createJobs(opened);
			}

		}
		catch (Exception ex) {
			log(ex);
		}
	}

	/**
	 * Replaces the filter nodes and the editor root, then shows the split and hides the drop area.
	 * projView must already report an open editor, because its job is read at the end.
	 */
	@Override
	public void openProject(Pane root, Node[] nodes) {
		fxVboxFilters.getChildren().clear();
		fxVboxFilters.getChildren().addAll(Arrays.asList(nodes));

		fxHboxEditor.getChildren().clear();
		fxHboxEditor.getChildren().add(root);

		if (null != fxBtnCloseProject)
			fxBtnCloseProject.setVisible(true);

		fxSplit.setVisible(true);
		fxVboxDragHere.setVisible(false);
		fxVboxFilters.setDisable(false);

		LiteLicensePaidWarningShow llpws = new LiteLicensePaidWarningShow(getContext());
		llpws.setParentPane(fxVboxRightSide);
		llpws.setJob(getActiveEditor().getJob());

	}

	/**
	 * Also passes the scene to the toolbar, so initialize must have created the toolbar first.
	 */
	@Override
	public void setRootScene(RootScene rootScene) {
		this.rootScene = rootScene;
		toolbar.setRootScene(rootScene);
	}

	@Override
	public void stopPlayer() {
		if (getActiveEditor() != null)
			getActiveEditor().stop();
	}
}
