/*
 * Swing table cell renderer that shows a Percentage as its fraction times 100 followed by %,
 * optionally in red below 100%; NaN and non-Percentage values leave the cell blank.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.op.tools.app.ContextFactory;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Percentage;

/**
 * This class provides a custom renderer for Percentage objects to display them
 * in table cells
 */
public class PercentageRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 872264621308944915L;
	private boolean redWhenBelow1 = false;

	public PercentageRenderer() {
		super();
	}

	public PercentageRenderer(final boolean redWhenBelow1) {
		super();
		this.redWhenBelow1 = redWhenBelow1;
	}

	/**
	 * This method paints a Percentage object
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText("");
		setToolTipText(null);
		if ((value != null) && (value instanceof Percentage)) {
			final Double d = ((Percentage) value).getVal();
			// Double.equals treats NaN as equal to NaN, so a NaN percentage leaves the text empty
			// and the foreground as the superclass set it.
			if (!d.equals(Double.NaN)) {
				setText(new StringTools(ContextFactory.getRoot()).toString(
						100 * d, 2) + "%");
				// The threshold is on the stored fraction, so 0.95 (shown as 95 times-100 value)
				// turns red while 1.0 does not.
				if (redWhenBelow1 && d < 1) {
					setForeground(Color.RED);
				}
				else {
					setForeground(Color.black);
				}
			}
		}
		return this;
	}

}
