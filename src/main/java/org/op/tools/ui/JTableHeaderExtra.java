package org.op.tools.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.table.JTableHeader;

/**
 * Table header that, like JTableExtraMouseHandling, passes a mouse exit on to its mouse motion
 * listeners as a mouse move. Its column model is the table's, set by JTable.setColumnModel.
 */
public class JTableHeaderExtra extends JTableHeader {
	private static final long serialVersionUID = 4127350812391548620L;

	@Override
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		if (e.getID() == MouseEvent.MOUSE_EXITED) {
			for (MouseMotionListener mml : getMouseMotionListeners()) {
				mml.mouseMoved(e);
			}
		}
	}
}
