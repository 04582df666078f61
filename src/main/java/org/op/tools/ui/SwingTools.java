/*
 * Static Swing helpers: they run work on the event dispatch thread or a background SwingWorker,
 * and derive fonts from the look-and-feel's "Label.font" default. They also build HTML wrappers
 * for text panes, select and sort combo box items, enable component trees recursively and give
 * buttons a flat rounded look. The methods share no state, and the app-wide ones reach the running
 * application through ContextFactory.getRoot().
 */
package org.op.tools.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.op.tools.app.ContextFactory;
import org.op.tools.misc.StringTools;

public class SwingTools {
  private static class RoundedBorder implements Border {

    private final int radius;

    RoundedBorder(int radius) {
      this.radius = radius;
    }

    @Override
    public Insets getBorderInsets(Component c) {
      // Insets grow with the radius so content clears the corners; for radius 5 they are top 6,
      // left 6, bottom 7 and right 5.
      return new Insets(this.radius + 1, this.radius + 1, this.radius + 2, this.radius);
    }

    @Override
    public boolean isBorderOpaque() {
      return true;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      // Width and height are reduced by one so the right and bottom strokes stay inside the
      // component.
      g.drawRoundRect(x, y, width - 1, height - 1, this.radius, this.radius);
    }
  }

  /**
   * On the event dispatch thread r runs at once, before this returns; from any other thread it is
   * only queued.
   */
  public static void executeInSwingUiThread(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  /**
   * Returns immediately; since get() is never called, an exception thrown by r stays inside the
   * worker.
   */
  public static void executeInSwingWorker(Runnable r) {
    SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
      @Override
      protected String doInBackground() {
        r.run();
        return null;
      }
    };
    worker.execute();
  }

  public static Font getBoldFont() {
    UIDefaults uiDefaults = UIManager.getDefaults();
    Font f = uiDefaults.getFont("Label.font");
    f = f.deriveFont(Font.BOLD);
    return f;
  }

  public static Font getBoldFont(float size) {
    UIDefaults uiDefaults = UIManager.getDefaults();
    Font f = uiDefaults.getFont("Label.font");
    f = f.deriveFont(Font.BOLD);
    // Style is applied first and size second, and deriveFont(float) keeps the bold style.
    f = f.deriveFont(size);
    return f;
  }

  public static Font getFont() {
    UIDefaults uiDefaults = UIManager.getDefaults();
    return uiDefaults.getFont("Label.font");
  }

  public static Font getFont(float size) {
    UIDefaults uiDefaults = UIManager.getDefaults();
    Font f = uiDefaults.getFont("Label.font");
    f = f.deriveFont(size);
    return f;
  }

  public static Font getItalicFont(float size) {
    UIDefaults uiDefaults = UIManager.getDefaults();
    Font f = uiDefaults.getFont("Label.font");
    f = f.deriveFont(Font.ITALIC);
    f = f.deriveFont(size);
    return f;
  }

  public static String getJTextPaneHtmlClose() {
    return "</font></html>";
  }

  public static String getJTextPaneHtmlOpen(int fontSizeOffset) {
    // With a 12 pt label font and an offset of 2 the style is font-size:14pt; pair it with
    // getJTextPaneHtmlClose.
    return "<html><font face=\"" + SwingTools.getFont().getFontName() + "\" style=\"font-size:" + (SwingTools.getFont().getSize() + fontSizeOffset) + "pt;\">";
  }

  public static Dimension getScreenSize() {
    return Toolkit.getDefaultToolkit().getScreenSize();
  }

  public static void selectItem(JComboBox cb, String item) {
    // Index 0 is the fallback when item is null or matches nothing.
    int indexToSelect = 0;

    if (item != null) {
      for (int i = 0; i < cb.getItemCount(); i++) {
        if (item.equals(cb.getItemAt(i))) {
          indexToSelect = i;
          break;
        }
      }
    }
    // Only an empty box gets here, because 0 >= 0; the index becomes -1, which clears the
    // selection.
    if (indexToSelect >= cb.getItemCount()) {
      indexToSelect = cb.getItemCount() - 1;
    }
    cb.setSelectedIndex(indexToSelect);
  }

  public static void setEnabledRecursive(Container component, boolean enabled) {
    component.setEnabled(enabled);
    // Only JComponent children are descended into. Each container's fix hook runs after its
    // children are set.
    for (int i = 0; i < component.getComponentCount(); i++) {
      Component c = component.getComponent(i);
      if (c instanceof JComponent) {
        setEnabledRecursive((JComponent) c, enabled);
      }
    }
    if (component instanceof IEnabledStateRecursiveFixable) {
      ((IEnabledStateRecursiveFixable) component).fixEnabledState(enabled);
    }
  }

  public static void setEnabledRecursiveApp(boolean enabled) {
    try {
      // Expects the app to be a JavaSwingAppllication; a failed cast or lookup is logged, not
      // thrown.
      JFrame frame = ((JavaSwingAppllication) ContextFactory.getRoot().getApp()).getMainFrame();
      SwingTools.setEnabledRecursive(frame.getContentPane(), enabled);
    } catch (Exception ex) {
      ContextFactory.getRoot().log(ex);
    }
  }

  public static void setFlatStyle(JButton button) {
    button.setBorder(new RoundedBorder(5));
    button.setOpaque(false);
    button.setContentAreaFilled(false);
    button.setCursor(new Cursor(Cursor.HAND_CURSOR));
  }

  public static void sortComboBoxItems(JComboBox cb) {
    ArrayList<String> values = new ArrayList<String>();
    int n = cb.getItemCount();
    for (int i = 0; i < n; i++) {
      // Items become their String.valueOf form, so afterwards the box holds only strings, in the
      // order StringTools.sort returns.
      values.add(String.valueOf(cb.getItemAt(i)));
    }
    List<String> sortedValues = (new StringTools(ContextFactory.getRoot())).sort(values);
    cb.removeAllItems();
    for (String s : sortedValues) {
      cb.addItem(s);
    }
  }

}
