/*
 * Swing table cell renderer that shows Double values as formatted text, left-aligned, optionally
 * in red when negative; any other value leaves the cell blank.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.op.tools.app.ContextFactory;
import org.op.tools.misc.StringTools;

/**
 * This class provides a custom renderer for Double objects to display them in
 * table cells
 */
public class DoubleRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 872264621308944915L;
	/**
	 * Set only by the one-argument constructor; when false, negative values are drawn in black
	 * like any other.
	 */
	private boolean redWhenNegative = false;

	public DoubleRenderer() {
		super();
	}

	public DoubleRenderer(final boolean redWhenNegative) {
		super();
		this.redWhenNegative = redWhenNegative;
	}

	/**
	 * This method paints a Double object
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		// The superclass call applies table colours, font and selection state first; the resets
		// after it stop an icon, text or tooltip from a previously rendered cell showing here.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText("");
		setToolTipText(null);
		if ((value != null) && (value instanceof Double)) {
			setText(new StringTools(ContextFactory.getRoot()).toString(
					(Double) value, 2));
			// Setting the foreground here replaces the one the superclass chose, including the
			// selection foreground.
			if (redWhenNegative && (Double) value < 0) {
				setForeground(Color.RED);
			}
			else {
				setForeground(Color.black);
			}
		}
		return this;
	}

}
