package org.op.tools.ui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;

public abstract class JavaSwingAppllication extends JavaApplication {

	public JavaSwingAppllication(IContext ctx) {
		super(ctx);
	}

	public abstract LookAndFeel getLookAndFeel();

	/** Return the main frame object for the application.
	 * Can be null.
	 */
	public abstract JFrame getMainFrame();

	@Override
	protected void showRunningInstanceError() {
		// inform user about running instance
		JOptionPane.showMessageDialog(null,
				"An instance of this application is already running.",
				"Cannot Start Application", JOptionPane.ERROR_MESSAGE);
	}
}
