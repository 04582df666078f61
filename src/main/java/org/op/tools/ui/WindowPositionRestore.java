/*
 * Loads and saves window bounds in UiOptionsStore, keyed by an integer option id and stored as
 * text through StringTools. Saving is debounced: each call records the newest bounds in a shared
 * map, and a background task writes whatever is latest one second later.
 */
package org.op.tools.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.JFrame;

import org.op.tools.app.ContextFactory;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.misc.StringTools;

public class WindowPositionRestore {

  /**
   * Newest unwritten bounds per option id; access is guarded by synchronizing on the map itself.
   */
  private static HashMap<Integer, Rectangle> boundsToSave = new HashMap<Integer, Rectangle>();

  public static Rectangle loadSavedWindowBounds(final int optId) {
    Rectangle rbounds = null;
    String bounds = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOption(optId);
    if (bounds != null) {
      rbounds = (new StringTools(ContextFactory.getRoot())).parseRectangle(bounds);
    }
    if (rbounds == null) {
      // Used when nothing is stored or the stored text parses to null.
      rbounds = new Rectangle(0, 0, 1280, 768);
    }
    return rbounds;
  }

  public static void saveWindowBounds(final Window w, final int optId) {
    // A hidden window is skipped, so its bounds never overwrite the stored ones.
    if (!w.isVisible()) {
      return;
    }
    final Rectangle r = w.getBounds();
    synchronized (boundsToSave) {
      boundsToSave.put(optId, r);
    }
    SwingTools.executeInSwingWorker(new Runnable() {
      @Override
      public synchronized void run() {
        // wait so that of several quick changes only the latest bounds get stored
        ContextFactory.getRoot().getTools().threadTools.sleep(1000);
        synchronized (boundsToSave) {
          // Removing the entry lets only the first task to wake write it. For three moves within a
          // second, that task stores the third rectangle and the others find nothing.
          Rectangle latest = boundsToSave.remove(optId);
          if (latest != null) {
            UiOptionsStore.getInstance(ContextFactory.getRoot())
              .setOption(optId, (new StringTools(ContextFactory.getRoot()))
                .toString(latest));
          }
        }
      }
    });
  }

  public static void setWindowBounds(final Window w, Rectangle bounds) {
    try {
      Dimension d = SwingTools.getScreenSize();
      // bounds covering nearly the whole screen are treated as a maximized window
      if (bounds.width >= d.width - 100 && bounds.height >= d.height - 100 && bounds.x <= 1 && bounds.y <= 1) {
        if (w instanceof JFrame) {
          JFrame fw = (JFrame) w;
          // A frame is maximized, and its bounds are left unset.
          fw.setExtendedState(fw.getExtendedState() | Frame.MAXIMIZED_BOTH);
        } else {
          // Other windows get a 50-pixel margin, 1770x930 on that screen. The passed rectangle is
          // changed in place.
          bounds.x = 50;
          bounds.y = 50;
          bounds.height = d.height - 150;
          bounds.width = d.width - 150;
          w.setBounds(bounds);
        }
      } else {
        w.setBounds(bounds);
      }
    } catch (Exception e) {
    }
  }
}
