package org.op.tools.fx.dialogs;

/**
 * Interface that can be used for handling Yes/No/Cancel dialogs.
 *
 */
public interface YesNoCancelDialogHandler {

	/**
	 * Called once with the code of the option the user chose.
	 */
	public void handle(int returnValue);
}
