package org.op.tools.fx;

import javafx.scene.Parent;

/**
 * The result of loading an FXML file: its root node and its controller.
 *
 * @param <T>
 *            the controller type
 */
public class FxRootControl<T> {
	/** The loaded root node. */
	public final Parent root;
	/** The controller FXMLLoader used, or null when the file names none. */
	public final T controller;

	@SuppressWarnings("unchecked")
	public FxRootControl(Object root, Object controller) {
		this.root = (Parent) root;
		this.controller = (T) controller;
	}
}
