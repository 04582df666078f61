/*
 * Shows a list of Job objects in a JavaFX ListView and spreads each selection change to the rest
 * of the window. Subclasses supply the cell, the selection mode and the per-job widgets.
 * setJobList hands over the shared observable list, which becomes the list's items and gets
 * listeners that refresh the selection and pick a first job. Each selection change is copied into
 * a snapshot and passed to the binders, the root scene's export pane and toolbar, the undo/redo
 * recorder and the registered observers, unless doSelect has set isAdjustingSelection. FXML
 * injection and initialize must come before setJobList, since both use fxListJobs.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public abstract class JobsView extends ContextOwner {

    /**
     * Called with no arguments at the end of every selection change that is not suppressed by
     * isAdjustingSelection.
     */
    public ArrayList<Delegs.VoidObserver> observersListChanged = new ArrayList<>();
    @FXML
    public ListView<Job> fxListJobs;
    /**
     * Both binders stay null until setJobsBinder is called, and a null binder is simply skipped
     * when the selection changes.
     */
    JobsPaneJobsBinder jpjb = null;
    JobsPaneSectionsBinder jpsb = null;
    protected ObservableList<Job> jobs;
    /**
     * Set only for the length of doSelect, so the clear and select steps there do not reach the
     * binders, the undo recorder or the observers.
     */
    protected boolean isAdjustingSelection = false;
    /**
     * Created in initialize, so selection changes before that are not recorded.
     */
    private JobsViewSelectionUndoRedo undoRedoHandler = null;
    protected boolean isShowing = false;

    public JobsView(IContext ctx) {
        super(ctx);
    }

    /**
     * Each job is checked against the growing list, so a job that appears twice in jobsList is
     * added only once. setJobList must have run first, because jobs is null until then.
     */
    public void addJobs(List<Job> jobsList) {
        for (Job j : jobsList) {
            if (!jobs.contains(j)) {
                jobs.add(j);
            }
        }
    }

    /**
     * Clearing first replaces a multi-selection with the single given job. The finally block
     * resets the flag even if select throws, so later user selections are not ignored.
     */
    public void doSelect(Job selectedItem) {
        try {
            isAdjustingSelection = true;
            fxListJobs.getSelectionModel().clearSelection();
            fxListJobs.getSelectionModel().select(selectedItem);
        } finally {
            isAdjustingSelection = false;
        }
    }

    @FXML
    public void fxHandleListKeyRelease(KeyEvent ke) {
        KeyCodeCombination combination = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);

        EventTarget et = ke.getTarget();
        // This is an exact class match, so a key released while a cell or a ListView subclass has
        // focus does nothing here.
        boolean isListViewTarget = et.getClass().equals(ListView.class);

        if (isListViewTarget) {
            if (ke.getCode() == KeyCode.DELETE || ke.getCode() == KeyCode.BACK_SPACE) {
                removeSelectedJobs();
            } else if (combination.match(ke)) {
                fxListJobs.getSelectionModel().clearSelection();
            }
        }
    }

    public ObservableList<Job> getAllJobs() {
        return jobs;
    }

    protected abstract Collection<ListWidgetJobsView> getAllWidgets();

    public ObservableList<Job> getJobs() {
        return jobs;
    }

    protected abstract ListCell<Job> getListCellFactory();

    protected abstract SelectionMode getListSelectionMode();

    public ObservableList<Job> getSelectedJobs() {
        return fxListJobs.getSelectionModel().getSelectedItems();
    }

    protected abstract ListWidgetJobsView getWidget(Job job);

    /**
     * runLater defers the check to a later pulse on the FX thread, when the selection model has
     * caught up with the list change. The selection is then processed again only if some job is
     * still selected.
     */
    protected void handleListContentsChanged() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Job jm = fxListJobs.getSelectionModel().getSelectedItem();
                    if (jm != null) {
                        handleListSelectionChanged();
                    }
                } catch (Exception ex) {
                    log(ex);
                }
            }
        });
    }

    protected void handleListSelectionChanged() {
        if (!isAdjustingSelection) {
            // The copy is a fixed snapshot, so later selection changes do not alter what the
            // binders and the undo recorder already hold.
            ObservableList<Job> allSels = FXCollections.observableArrayList(fxListJobs.getSelectionModel().getSelectedItems());
            if (jpjb != null) {
                jpjb.doBinding(allSels);
            }
            if (jpsb != null) {
                jpsb.doBinding(allSels);
            }

            // Assumes that the main stage's scene is a RootScene. The export pane and toolbar are
            // updated only when they exist.
            RootScene rs = (RootScene) ((FxApp) getContext().getApp()).getMainStage().getScene();
            if (rs != null) {
                if (rs.getExportPane() != null) {
                    rs.getExportPane().updateSelectedItems(allSels);
                }
                if (rs.getToolbar() != null) {
                    rs.getToolbar().updateSelectedItems(allSels);
                }
            }

            if (null != undoRedoHandler) {
                undoRedoHandler.saveUndoRedo(allSels);
            }

            for (Delegs.VoidObserver obs : observersListChanged) {
                obs.invoke();
            }
        }
    }

    @FXML
    public void initialize() {
        // initLists must come first, because the undo recorder is built around the list as it is
        // set up there.
        initLists();
        undoRedoHandler = new JobsViewSelectionUndoRedo(getContext(), fxListJobs);
    }

    protected void initLists() {
        fxListJobs.getSelectionModel().setSelectionMode(getListSelectionMode());
        // Each new cell the ListView asks for comes from the subclass's getListCellFactory.
        fxListJobs.setCellFactory(new Callback<ListView<Job>, ListCell<Job>>() {
            @Override
            public ListCell<Job> call(ListView<Job> param) {
                return getListCellFactory();
            }
        });

        // Any change to the selected items, including a clear, runs handleListSelectionChanged,
        // which checks isAdjustingSelection itself.
        fxListJobs.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<Job>() {

            @Override
            public void onChanged(Change<? extends Job> c) {
                handleListSelectionChanged();
            }
        });
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void removeJob(Job jm) {
        // Whether the job was selected has to be checked before removal, because afterwards it is
        // no longer among the selected items. If that check throws, the job counts as not
        // selected.
        boolean isSelectedRemoved = false;
        try {
            if (fxListJobs.getSelectionModel().getSelectedItems().contains(jm)) {
                isSelectedRemoved = true;
            }
        } catch (Exception e) {
        }

        if (jobs != null) {
            jobs.remove(jm);
        }

        // selectFirst acts only if nothing is left selected and the list is not empty, and then it
        // picks index 0.
        if (isSelectedRemoved) {
            selectFirst();
        }
    }

    private void removeSelectedJobs() {
        // Works on a copy, because removing items changes the live selection list while it is
        // read.
        final ObservableList<Job> selItems = FXCollections.observableArrayList(fxListJobs.getSelectionModel().getSelectedItems());
        // With two or more selected jobs, all are removed from the items at once. With one, the
        // job's widget does the removal and gets the runnable. The runnable takes the job out of
        // the snapshot when it runs, so running it a second time does nothing. With none selected,
        // the runnable does nothing.
        if (selItems.size() > 1) {
            fxListJobs.getItems().removeAll(selItems);
        } else {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (selItems.size() > 0) {
                        Job jm = selItems.get(0);
                        selItems.remove(0);
                        // A job whose cell was reused for another has no widget; it goes at once.
                        if (getWidget(jm) != null)
                            getWidget(jm).removeJob(true, this);
                        else
                            fxListJobs.getItems().remove(jm);
                    }
                }
            };

            r.run();
        }
    }

    /**
     * Scrolls to the primary selected job, and any exception from scrollTo is swallowed.
     */
    protected void scrollListToSelectedItem() {
        try {
            fxListJobs.scrollTo(fxListJobs.getSelectionModel().getSelectedItem());
        } catch (Exception e) {
            ;
        }
    }

    protected void selectFirst() {
        // An existing selection is kept. Only an empty selection on a non-empty list leads to
        // index 0 being selected.
        if (fxListJobs.getItems().size() > 0) {
            if (fxListJobs.getSelectionModel().getSelectedItem() == null
                    || fxListJobs.getSelectionModel().getSelectedIndices().size() == 0) {

                fxListJobs.getSelectionModel().select(0);
            }
        }
    }

    public void setJobList(ObservableList<Job> jobs) {
        this.jobs = jobs;
        // This listener is added before setItems. Every content change then leads to a deferred
        // selection refresh.
        jobs.addListener(new ListChangeListener<Job>() {

            @Override
            public void onChanged(Change<? extends Job> c) {
                handleListContentsChanged();
            }
        });
        fxListJobs.setItems(jobs);

        // After every content change, such as a removal that empties the selection, the first job
        // is selected again if nothing is selected.
        this.jobs.addListener(new ListChangeListener<Job>() {
            @Override
            public void onChanged(Change<? extends Job> c) {
                selectFirst();
            }
        });

        // Selects the first job straight away when the given list already has items.
        selectFirst();
    }

    public void setJobsBinder(JobsPaneJobsBinder jpjb, JobsPaneSectionsBinder jpsb) {
        this.jpjb = jpjb;
        this.jpsb = jpsb;
    }

    public void setShowing(boolean isShowing) {
        // The flag is set before the thumbnails are refreshed, so widgets that read isShowing see
        // the new value. Null widgets are skipped.
        this.isShowing = isShowing;
        updateAllThumbnails();
    }

    private void updateAllThumbnails() {
        Collection<ListWidgetJobsView> allWidgets = getAllWidgets();
        for (ListWidgetJobsView wi : allWidgets) {
            if (wi != null) {
                wi.updateThumbnail();
            }
        }
    }
}
