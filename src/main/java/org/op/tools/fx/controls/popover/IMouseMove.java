package org.op.tools.fx.controls.popover;

import javafx.scene.Scene;

import org.op.tools.observers.Delegs;

/**
 * A scene that reports mouse moves, so a popover can follow the mouse.
 */
public interface IMouseMove {
	/**
	 * The observer gets the mouse position on every move.
	 */
	public void addObserver(Delegs.DoubleDoubleObserver doubleDoubleObserver);

	public Scene getScene();
}
