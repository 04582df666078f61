/*
 * Builds the main window scene from an FXML layout: it finds fixed panes by child index and fills
 * them with the toolbar, the job view tabs and the export pane, each loaded from its own FXML.
 * Dropped files and files from the startup list go through an import dialog and end up as jobs in
 * the view tabs. It also acts as the toolbar's data source, reporting the selected jobs and active
 * editor, and fans out mouse-move coordinates to registered observers. Ctrl or Cmd with Z or Y
 * drives the app's undo and redo.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.control.ExportPane;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.IToolbarDataProvider;
import np.app.fixflick.control.ImportProgressDialog;
import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.control.ViewTabs;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.IDragDropEventHandler;
import org.op.tools.fx.controls.popover.IMouseMove;
import org.op.tools.fx.dialogs.PseudoModalDialogManager;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class RootScene extends Scene implements IMouseMove, IToolbarDataProvider, IContextOwner {

    protected Toolbar toolbar;
    private ViewTabs viewTabs;
    private ExportPane exportPane;
    protected final Pane rootPane;
    private Pane fxBottomPane;
    private Pane fxTopPaneFront;
    private Pane fxTopPaneBack;
    protected Pane fxOverlayPane;
    /**
     * Filled by addObserver and read on every mouse move; nothing is removed, and a null entry is
     * skipped when notified.
     */
    private final ArrayList<Delegs.DoubleDoubleObserver> mouseMoveObservers = new ArrayList<Delegs.DoubleDoubleObserver>();
    /**
     * When set, it takes over every drop, and the built-in handling (modal check, sorting, import)
     * is skipped.
     */
    private IDragDropEventHandler dragDropHandleOverride = null;

    private final IContext ctx;

    
    public RootScene(IContext ctx, Parent parent) {
        super(parent);
        this.ctx = ctx;
        rootPane = (Pane) parent;
        // initControls must see the parent already laid out as the FXML defines it; handlers are
        // set before the controls, but none can fire until the scene is shown.
        initDragDrop();
        initControls();
        initKeyPress();
        initEventFilters();
    }

    @Override
    public void addObserver(Delegs.DoubleDoubleObserver doubleDoubleObserver) {
        mouseMoveObservers.add(doubleDoubleObserver);
    }

    /**
     * An empty list shows no dialog; otherwise the import dialog builds the jobs, and its callback
     * adds them to the view tabs only if the result is not null.
     */
    public void createJobs(List<File> draggedFiles) {
        if (draggedFiles.size() > 0) {
            FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ImportProgressDialog"));
            final ImportProgressDialog ipd = (ImportProgressDialog) fxrc.controller;
            ipd.setFiles(draggedFiles);
            ipd.show(fxrc, JavaApplication.getLabel("importing"), false, new Runnable() {

                @Override
                public void run() {
                    List<Job> jobs = ipd.getJobs();
                    if (null != jobs) {
                        viewTabs.addJobs(jobs);
                    }
                }
            });
        }
    }

    public void disposePlayers() {
        // Each link in the chain is checked, so calling this before initControls or with no open
        // editor does nothing; stopPlayers and resumePlayers follow the same rule.
        if (null != viewTabs && null != viewTabs.getAdvancedView() && null != viewTabs.getAdvancedView().getOpenEditor()) {
            viewTabs.getAdvancedView().getOpenEditor().dispose();
        }
    }

    @Override
    public IEditor getActiveEditor() {
        JobsView activeJobsview = getActiveJobsview();
        // Only the advanced view has an editor, so the other views give null here.
        if (activeJobsview instanceof JobsViewAdvanced) {
            return ((JobsViewAdvanced) activeJobsview).getOpenEditor();
        } else {
            return null;
        }
    }

    public JobsView getActiveJobsview() {
        return viewTabs.getActiveJobsview();
    }

    public ObservableList<Job> getAllJobs() {
        return viewTabs.getAllJobs();
    }

    @Override
    public IContext getContext() {
        return ctx;
    }

    public ExportPane getExportPane() {
        return exportPane;
    }

    public Pane getOverlayPane() {
        return fxOverlayPane;
    }

    public Pane getRootPane() {
        return rootPane;
    }

    @Override
    public Scene getScene() {
        return this;
    }

    @Override
    public Job getSelectedJobForCopy() {
        JobsView activeJobsview = getActiveJobsview();
        if (activeJobsview instanceof JobsViewAdvanced) {
            // In the advanced view the job comes from the open editor; in other views it is the
            // first selected job, so at least one job must be selected or get(0) throws.
            return ((JobsViewAdvanced) activeJobsview).getOpenEditor().getFiltersPanel().getJob();
        } else {
            return activeJobsview.getSelectedJobs().get(0);
        }
    }

    public ObservableList<Job> getSelectedJobs() {
        return viewTabs.getSelectedJobs();
    }

    @Override
    public List<Job> getSelectedJobsForPasteReset() {
        return getActiveJobsview().getSelectedJobs();
    }

    public Stage getStage() {
        return (Stage) getWindow();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewTabs getViewTabs() {
        return viewTabs;
    }

    private void handleDragDropped(DragEvent event) {
        // While a pseudo-modal dialog is open the drop is neither marked complete nor handled
        // here; the caller's finally block still consumes it.
        if (!isShowingModalDialog()) {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db != null && db.hasFiles()) {
                success = true;
                final List<File> draggedFiles = db.getFiles();
                // The files are sorted and imported on a later FX pulse, so the drop is reported
                // complete before the import dialog opens.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        getContext().getTools().fileTools.sortByName(draggedFiles);
                        createJobs(draggedFiles);
                    }
                });
            }
            event.setDropCompleted(success);
            event.consume();
        }
    }

    private void handleKeyEvent(Event event) {
        if (event instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) event;
            // Meta covers the Command key on macOS; Alt combos are ignored, and Shift is not
            // checked, so Ctrl+Shift+Z still undoes.
            if (ke.isControlDown() || ke.isMetaDown()) {
                if (!ke.isAltDown()) {
                    if (ke.getEventType().equals(KeyEvent.KEY_PRESSED)) {
                        if (ke.getCode() == KeyCode.Z) {
                            getContext().getApp().getUndoRedo().undo();
                        } else if (ke.getCode() == KeyCode.Y) {
                            getContext().getApp().getUndoRedo().redo();
                        }
                    }
                }
            }
        }
    }

    /**
     * Expected layout: child 0 of the root is a StackPane whose child 0 is the overlay and child 1
     * a VBox; the VBox holds an HBox wrapping a StackPane of front and back panes, then the bottom
     * pane; any other shape throws a cast or index error.
     */
    protected void initControls() {
        StackPane sp = (StackPane) rootPane.getChildren().get(0);
        fxOverlayPane = (Pane) sp.getChildren().get(0);

        VBox vbox = (VBox) sp.getChildren().get(1);
        fxBottomPane = (Pane) vbox.getChildren().get(1);

        StackPane stack = (StackPane) ((HBox) vbox.getChildren().get(0)).getChildren().get(0);
        fxTopPaneFront = (Pane) stack.getChildren().get(0);
        fxTopPaneBack = (Pane) stack.getChildren().get(1);

        Pane toolbar = initToolbar();
        fxTopPaneFront.getChildren().add(toolbar);
        // The view tabs must be loaded before the export pane, because initControlsExportPane
        // reads the selected jobs through viewTabs.
        Pane views = initControlsViewTabs();
        fxTopPaneBack.getChildren().add(views);
        Pane exportPane = initControlsExportPane();
        fxBottomPane.getChildren().add(exportPane);
        // The toolbar pane sits over the views, and the overlay pane goes behind the VBox until
        // something moves it forward.
        fxTopPaneFront.toFront();
        fxOverlayPane.toBack();
    }

    protected Pane initControlsExportPane() {
        FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ExportPane"));
        AnchorPane ePane = (AnchorPane) fxrc.root;
        exportPane = (ExportPane) fxrc.controller;
        exportPane.setRootScene(this);
        exportPane.updateSelectedItems(getSelectedJobs());
        HBox.setHgrow(ePane, Priority.ALWAYS);
        return ePane;
    }

    private Pane initControlsViewTabs() {
        FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ViewTabs"));
        viewTabs = (ViewTabs) fxrc.controller;
        Pane vtpane = (Pane) fxrc.root;
        // Pinning the minimum height to the preferred height keeps the container from squeezing
        // this pane; horizontal grow lets it fill the width.
        vtpane.setMinHeight(vtpane.getPrefHeight());
        HBox.setHgrow(vtpane, Priority.ALWAYS);
        return vtpane;
    }

    private void initDragDrop() {
        setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                try {
                    Dragboard db = event.getDragboard();
                    if (db != null && db.hasFiles()) {
                        // Only file drags are offered, and only as copies; anything else is
                        // consumed without accepting a transfer mode.
                        event.acceptTransferModes(TransferMode.COPY);
                    } else {
                        event.consume();
                    }
                } catch (Exception ex) {
                    getContext().log(ex);
                    event.consume();
                }
            }
        });

        setOnDragDropped(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent event) {
                if (RootScene.this.dragDropHandleOverride != null) {
                    dragDropHandleOverride.handleDragDropped(event);
                } else {
                    try {
                        handleDragDropped(event);
                    } catch (Exception ex) {
                        getContext().log(ex);
                    } finally {
                        event.consume();
                    }
                }

            }
        });
    }

    private void initEventFilters() {
        // Registered as a filter, so it sees every mouse move in the scene before child nodes can
        // consume it.
        addEventFilter(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent mouseEvent) {
                triggerMouseMoved(mouseEvent);
            }
        });
    }

    private void initKeyPress() {
        this.setOnKeyPressed(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                handleKeyEvent(event);
            }
        });
    }

    protected Pane initToolbar() {
        FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("Toolbar"));
        toolbar = (Toolbar) fxrc.controller;
        toolbar.setRootScene(this);
        toolbar.setDataProvider(this);
        Pane toolbarPane = (Pane) fxrc.root;
        toolbarPane.setMinHeight(toolbarPane.getPrefHeight());
        HBox.setHgrow(toolbarPane, Priority.ALWAYS);
        return toolbarPane;
    }

    private boolean isShowingModalDialog() {
        // Any open pseudo-modal dialog (count above zero) blocks file drops.
        return PseudoModalDialogManager.getInstance(getContext()).getShowingCount() > 0;
    }

    public void loadFilesList(String[] commandLineArgs) {
        try {
            // JobsListRestore picks the source and sets the save flag; failures are logged and no
            // jobs are created.
            final JobsListRestore jlr = new JobsListRestore(getContext());
            this.createJobs(jlr.getFilesList(commandLineArgs));
        } catch (Exception ex) {
            getContext().log(ex);
        }
    }

    public void resumePlayers() {
        if (null != viewTabs && null != viewTabs.getAdvancedView() && null != viewTabs.getAdvancedView().getOpenEditor()) {
            viewTabs.getAdvancedView().getOpenEditor().resume();
        }
    }

    public void setDragDropHandleOverride(IDragDropEventHandler dropHandler) {
        dragDropHandleOverride = dropHandler;
    }

    public void stopPlayers() {
        if (null != viewTabs && null != viewTabs.getAdvancedView() && null != viewTabs.getAdvancedView().getOpenEditor()) {
            viewTabs.getAdvancedView().getOpenEditor().stop();
        }
    }

    private void triggerMouseMoved(MouseEvent mouseEvent) {
        for (Delegs.DoubleDoubleObserver obs : mouseMoveObservers) {
            if (null != obs) {
                // Each non-null observer gets the event's x and y in registration order; one added
                // twice is called twice.
                obs.invoke(mouseEvent.getX(), mouseEvent.getY());
            }
        }
    }
}
