/*
 * Serves as one undo/redo step that restores a ListView's selection to a recorded earlier set of
 * items or forward to a later one. undo and redo both go through select, which sets the list's
 * user data to true only while it rebuilds the selection.
 */
package org.op.tools.fx.controls.undo;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

import org.op.tools.app.undo.UndoRedoStep;

public class UndoRedoListSelection implements UndoRedoStep {

    private final ListView list;
    private final ObservableList before;
    private final ObservableList after;
    
    public UndoRedoListSelection(ListView list, ObservableList selectedBefore, ObservableList selectedAfter) {
        this.list = list;
        this.before = selectedBefore;
        this.after = selectedAfter;
    }
    
    @Override
    public void redo() {
        if(list != null && after != null) {
            select(after);
        }
    }
    
    /**
     * Clearing first makes the result exactly lst rather than a union with the current selection.
     * The finally block resets user data to null even if a select call throws.
     */
    protected void select(ObservableList lst) {
        try {
            list.setUserData(new Boolean(true));
            list.getSelectionModel().clearSelection();
            for(Object o : lst) {
                list.getSelectionModel().select(o);
            }
        }
        finally {
            list.setUserData(null);
        }
    }

    @Override
    public void undo() {
        if(list != null && before != null) {
            select(before);
        }
    }

}
