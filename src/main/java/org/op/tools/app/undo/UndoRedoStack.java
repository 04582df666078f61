/*
 * Keeps undoable steps in two stacks: push records a step and clears the redo history, undo runs a
 * step's undo and moves it to the redo stack, and redo does the reverse. All three do nothing
 * while disabled.
 */
package org.op.tools.app.undo;

import java.util.Stack;

public class UndoRedoStack {
	Stack<UndoRedoStep> undoStack = new Stack<>();
	Stack<UndoRedoStep> redoStack = new Stack<>();
	private boolean enabled = true;
	private final Object syncObj = new Object();

	public void push(UndoRedoStep step) {
		if ( !enabled) {
			return;
		}
		synchronized (syncObj) {
			undoStack.push(step);
			redoStack.clear();
		}
	}

	public void redo() {
		if ( !enabled) {
			return;
		}
		synchronized (syncObj) {
			if ( !redoStack.isEmpty()) {
				try {
					// A step whose redo throws has already been popped and is not pushed back, so
					// it leaves both stacks.
					UndoRedoStep step = redoStack.pop();
					step.redo();
					undoStack.push(step);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public void undo() {
		if ( !enabled) {
			return;
		}
		synchronized (syncObj) {
			if ( !undoStack.isEmpty()) {
				try {
					UndoRedoStep step = undoStack.pop();
					step.undo();
					redoStack.push(step);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
