/*
 * Serves as one undo/redo step that switches a TabPane back to the tab selected before a change,
 * or forward to the one selected after it. Each direction sets the pane's user data to true around
 * the select call and resets it to null in a finally block, so the flag is set only while the
 * switch runs. A null pane or tab makes that direction do nothing.
 */
package org.op.tools.fx.controls.undo;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.op.tools.app.undo.UndoRedoStep;

public class UndoRedoTabSelection implements UndoRedoStep {

    private final TabPane pane;
    private final Tab before;
    private final Tab after;
    
    public UndoRedoTabSelection(TabPane pane, Tab selectedBefore, Tab selectedAfter) {
        this.pane = pane;
        this.before = selectedBefore;
        this.after = selectedAfter;
    }
    
    @Override
    public void redo() {
        if(pane != null && after != null) {
            try {
                pane.setUserData(new Boolean(true));
                pane.getSelectionModel().select(after);
            }
            finally {
                pane.setUserData(null);
            }
        }
    }

    @Override
    public void undo() {
        if(pane != null && before != null) {
            try {
                pane.setUserData(new Boolean(true));
                pane.getSelectionModel().select(before);
            }
            finally {
                pane.setUserData(null);
            }
        }
    }

}
