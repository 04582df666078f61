package org.op.tools.fx.controls.popover;

import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;

/**
 * Content of a popover shown by PopOverCreator: its buttons, its arrow and what to do when it
 * closes.
 */
public interface IPopOverCloseable {
	/** Called when the popover closes. */
	public void closePopOver();

	public PopOver.ArrowLocation getArrowLocation();

	/** The button that closes the popover, or null if it has none. */
	public Button getCancelButton();

	/** The button that confirms and closes the popover. */
	public Button getCloseButton();

	/** True to show the popover without an arrow. */
	public boolean isNoArrow();
}
