package org.op.tools.ui;

import javax.swing.JProgressBar;

/** A progress bar that adjust the text to 'Done.' if all values are reached.
 */
public class JProgressBarDone extends JProgressBar {
	private static final long serialVersionUID = -2608712274742447508L;

	/**
	 * A null string restores the default percentage text. "Done." shows once the value reaches the
	 * maximum.
	 */
	private void checkIsDone() {
		if (isIndeterminate() || getValue() < getMaximum()) {
			setString(null);
		}
		else {
			setString("Done.");
		}
	}

	@Override
	public void setIndeterminate(boolean newValue) {
		super.setIndeterminate(newValue);
		// Text is painted only in determinate mode.
		setStringPainted(!newValue);
		checkIsDone();
	}

	@Override
	public void setMaximum(int n) {
		super.setMaximum(n);
		checkIsDone();
	}

	@Override
	public void setValue(int value) {
		super.setValue(value);
		checkIsDone();
	}
}
