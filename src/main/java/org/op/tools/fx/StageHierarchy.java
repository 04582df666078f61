package org.op.tools.fx;

import javafx.stage.Stage;

/**
 * <p>
 * Hierarchical stage.
 * <p>
 * Adds dragging within a hierarchy.
 * 
 * 
 */
public class StageHierarchy extends Stage {
	
    /**
     * WindowDrag walks this chain to move ancestors along with the child. It is independent of the
     * Window owner.
     */
    private Stage       parentWin = null;                    // the parent window , null if none
    
    public StageHierarchy() {
        super();
    }
    
    public Stage getParentStage() {
        return parentWin;
    }
    
    /**
     * @param parentStage Parent specifies the parent of this window, which has a stronger dependency
     *            than the owner 
     */
    public void setParentWindow(Stage parentStage) {
        this.parentWin = parentStage;
    }

}
