package org.op.tools.app.undo;

/**
 * One reversible user action kept on the UndoRedoStack.
 */
public interface UndoRedoStep {

	public void undo();

	public void redo();
}
