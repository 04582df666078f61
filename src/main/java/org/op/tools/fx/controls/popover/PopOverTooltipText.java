/*
 * Tooltip showing a single Label.
 */
package org.op.tools.fx.controls.popover;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.controlsfx.control.PopOver;
import org.op.tools.app.IContext;

public class PopOverTooltipText extends PopOverTooltip {
	/**
	 * Must stay without an initializer. getPopOverNode sets it during superclass construction, and
	 * an initializer would run afterwards and reset it to null.
	 */
	Label fxLabel;

	public PopOverTooltipText(IContext ctx, Node parent, PopOver.ArrowLocation arrowLoc) {
		super(ctx, parent, arrowLoc);
	}

	@Override
	protected Node getPopOverNode() {
		if (fxLabel == null)
			fxLabel = new Label();
		return fxLabel;
	}

	@Override
	public void setText(String txt) {
		if (fxLabel != null)
			fxLabel.setText(txt);
	}
}
