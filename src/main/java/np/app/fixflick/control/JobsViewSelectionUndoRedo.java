/*
 * Turns each selection snapshot from JobsView into an undo step on the application's undo/redo
 * stack. Each step holds the previous and the new selection of the given list.
 */
package np.app.fixflick.control;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.controls.undo.UndoRedoListSelection;
import org.op.video.job.Job;

public class JobsViewSelectionUndoRedo extends ContextOwner {

    private final ListView fxListJobs;
    ObservableList previousSelection = FXCollections.observableArrayList();
    /**
     * Until a non-empty selection arrives, each snapshot becomes the baseline and nothing is
     * pushed. So empty snapshots at startup do not create undo steps.
     */
    private boolean initialListSelectionDone = false;

    public JobsViewSelectionUndoRedo(IContext ctx, ListView list) {
        super(ctx);
        this.fxListJobs = list;
    }
    void saveUndoRedo(ObservableList<Job> allSels) {
        if (!initialListSelectionDone) {
            previousSelection = allSels;
            if (previousSelection.size() > 0) {
                initialListSelectionDone = true;
            }
            return;
        }

        try {
            // If the list's user data is Boolean true, the snapshot is ignored and the baseline is
            // not updated either.
            if (fxListJobs.getUserData() != null
                    && fxListJobs.getUserData() instanceof Boolean
                    && (boolean) fxListJobs.getUserData()) {

            } else {
                if (selectionChanged(previousSelection, allSels)) {
                    getContext().getApp().getUndoRedo().push(new UndoRedoListSelection(fxListJobs, previousSelection, allSels));
                }
                previousSelection = allSels;
            }
        } catch (Exception ex) {
            log(ex);
        }
    }
    /**
     * The comparison ignores order: [A,B] against [B,A] gives false, while [A,B] against [A,C] or
     * [A] gives true.
     */
    private boolean selectionChanged(ObservableList sel1, ObservableList sel2) {
        if (sel1.size() != sel2.size()) {
            return true;
        }
        for (Object o : sel1) {
            if (!sel2.contains(o)) {
                return true;
            }
        }

        return false;
    }

}
