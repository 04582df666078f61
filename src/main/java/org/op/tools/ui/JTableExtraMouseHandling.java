package org.op.tools.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;

/** Table with a few extras, like
 * <UL>
 * <LI>mouse exit events forwarded to the mouse motion listeners
 * <LI>key press like ESC, HOME, END
 * </UL>
 */
public class JTableExtraMouseHandling extends JTable {
	private static final long serialVersionUID = -165811613394034098L;

	public JTableExtraMouseHandling() {
		//Instantiate modified TableHeader
		setTableHeader(new JTableHeaderExtra());

		// ESC + HOME + END
		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				guiTableKeyReleased(e);
			}
		});

		// All columns are managed by SafeDefaultTableColumnModel.
		setColumnModel(new SafeDefaultTableColumnModel());
	}

	private void guiTableKeyReleased(KeyEvent e) {
		try {
			// Any exception from these key actions is ignored, so a key press never raises an
			// error out of the listener.
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ESCAPE:
				this.clearSelection();
				break;
			case KeyEvent.VK_HOME:
				this.scrollRectToVisible(getCellRect(0, 0, true));
				break;
			case KeyEvent.VK_END:
				this.scrollRectToVisible(getCellRect(this.getRowCount() - 1, 0, true));
				break;
			}
		}
		catch (Exception ex) {
			// ignore error
		}
	}

	/** Passes a mouse exit on to the mouse motion listeners as a mouse move.
	 */
	@Override
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		// Listeners get the exit as a mouseMoved call with ID MOUSE_EXITED, so hover tracking can
		// reset when the mouse leaves the table.
		if (e.getID() == MouseEvent.MOUSE_EXITED && null != getMouseMotionListeners()) {
			for (MouseMotionListener mml : getMouseMotionListeners()) {
				mml.mouseMoved(e);
			}
		}
	}
}
