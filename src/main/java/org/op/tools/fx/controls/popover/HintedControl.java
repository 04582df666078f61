/*
 * Describes one hint: arrow location, target node, id, the id it depends on, and text; the shown
 * flag is its only state and starts false.
 */
package org.op.tools.fx.controls.popover;

import javafx.scene.Node;

import org.controlsfx.control.PopOver;

public abstract class HintedControl {

	private boolean shown = false;

	public abstract PopOver.ArrowLocation getArrowLocation();

	public abstract int getDependsOnHint();

	public abstract Node getHintedNode();

	public abstract int getHintId();

	public abstract String getText();

	public boolean isShown() {
		return shown;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

}
