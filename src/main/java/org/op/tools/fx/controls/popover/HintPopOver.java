/*
 * Content pane for a hint popover. The FXML loader injects the OK and cancel buttons and the hint
 * label, and the label text comes from the HintedControl set on it. PopOverCreator wires both
 * buttons and reads the arrow location from here.
 */
package org.op.tools.fx.controls.popover;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PopOver;
import org.op.tools.app.IContext;

public class HintPopOver extends AnchorPane implements IPopOverCloseable {

	public static final String FXML = "/org/op/tools/fx/controls/popover/HintPopOver.fxml";

	@FXML
	public Button fxBtnOk;
	@FXML
	public Button fxBtnCancel;

	@FXML
	public Label fxLblHint = null;
	/**
	 * The label can be filled in either order. If the hint control is set before FXML injection,
	 * initialize fills the label; if it is set afterwards, setHintControl does. updateText skips
	 * while either side is still null.
	 */
	private HintedControl hintControl = null;

	/** The form FxTools.load creates controllers with; the context is not needed. */
	public HintPopOver(IContext ctx) {
	}

	@Override
	public void closePopOver() {
		setVisible(false);
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		if (hintControl != null)
			return hintControl.getArrowLocation();
		// Used only while no hint control is set.
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	@Override
	public Button getCancelButton() {
		return fxBtnCancel;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnOk;
	}

	@FXML
	public void initialize() {
		updateText();
	}

	@Override
	public boolean isNoArrow() {
		return false;
	}

	public void setHintControl(HintedControl hintCtrl) {
		this.hintControl = hintCtrl;
		updateText();
	}

	private void updateText() {
		if (fxLblHint != null && hintControl != null)
			fxLblHint.setText(this.hintControl.getText());
	}

}
