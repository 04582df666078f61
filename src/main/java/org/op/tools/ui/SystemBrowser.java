/*
 * Opens URLs in the desktop's default browser through java.awt.Desktop and does nothing where
 * browsing is unsupported. Failures are logged to the given context, not thrown.
 */
package org.op.tools.ui;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;

import org.op.tools.app.IContext;

public class SystemBrowser {

  public static boolean canNavigate() {
    return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
  }

  public static void navigate(IContext ctx, String url) {
    try {
      navigate(ctx, new URI(url));
    } catch (URISyntaxException e) {
      // A malformed url is logged together with its text and is not opened.
      ctx.log(e.getMessage() + " " + url);
    }
  }

  public static void navigate(IContext ctx, URI uri) {
    if (canNavigate()) {
      Desktop desktop = Desktop.getDesktop();
      if (desktop.isSupported(Desktop.Action.BROWSE)) {
        try {
          desktop.browse(uri);
        } catch (Exception e) {
          ctx.log(e);
        }
      }
    }
  }
}
