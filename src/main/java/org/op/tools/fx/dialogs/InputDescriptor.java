package org.op.tools.fx.dialogs;

/**
 * One input field of an InputDialog: its position, label, kind and preset text. The dialog
 * reports the answers keyed by label.
 */
public class InputDescriptor {
	/** Fields are shown in ascending order. */
	public final Integer order;
	public final String label;
	/** True for a text area, false for a one-line text field. */
	public final boolean multiline;
	public final String defaultAnswer;
	public final boolean editable;

	public InputDescriptor(int order, String label, boolean multiline, String defaultAnswer, boolean editable) {
		this.order = order;
		this.label = label;
		this.multiline = multiline;
		this.defaultAnswer = defaultAnswer;
		this.editable = editable;
	}
}
