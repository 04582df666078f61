/*
 * Opens a URL for the user. On macOS, a file: URL naming an existing directory is opened with the
 * system "open" command. Other URLs go to SystemBrowser when it can navigate, and otherwise to the
 * JavaFX HostServices of the running application. Exceptions are logged, not thrown.
 */
package org.op.tools.fx;

import java.io.File;

import javafx.application.HostServices;

import org.op.tools.app.IContext;
import org.op.tools.os.OsTools;
import org.op.tools.threading.ProcessTools;
import org.op.tools.ui.SystemBrowser;
import org.op.tools.web.HtmlTools;

public class FxBrowser {

	private static boolean handleFolderOnMac(IContext ctx, String url) {
		if (url.startsWith("file:") && new OsTools(ctx).isOsMac()) {
			// Removes the scheme, runs fixHtml and turns %20 into spaces, so that File receives a
			// local path.
			String path = url.replace("file:", "");
			path = HtmlTools.fixHtml(path);
			path = path.replace("%20", " ");
			File dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				ProcessBuilder pb = new ProcessBuilder("open", path);
				ProcessTools.start(ctx, pb);
				return true;
			}
		}

		return false;
	}

	public static void navigate(IContext ctx, String url) {
		try {
			if (handleFolderOnMac(ctx, url))
				return;
			if (SystemBrowser.canNavigate()) {
				SystemBrowser.navigate(ctx, url);
			} else {
				// Assumes the app is a JavaFxApplication; a ClassCastException falls into the
				// catch below and is logged.
				HostServices hs = ((JavaFxApplication) ctx.getApp()).getLauncher().getHostServices();
				hs.showDocument(url);
			}
		} catch (Exception ex) {
			ctx.log(ex);
		}
	}
}
