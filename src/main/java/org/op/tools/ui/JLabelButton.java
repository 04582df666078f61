package org.op.tools.ui;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

/** JLabel that emulates a button, thus the MouseOver.
 * Make sure to set the normal and MouseOver Icon, otherwise the icon
 * won't refresh, thus not updated.
 *
 * Notes:
 * setDisabledIcon() to change the disabled icon.
 * setEnabled() only changes back to normal icon (not rollover) but this is only cosmetic
 */
public class JLabelButton extends JLabel {
	private static final long serialVersionUID = -2622117562020270528L;
	private Icon normalIcon = null;
	private Icon rolloverIcon = null;
	private Icon disabledIcon = null;

	public JLabelButton() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Only the icon is painted, at the top left. The label text is not drawn, and an icon must
		// be set before the first paint.
		getIcon().paintIcon(this, g2d, 0, 0);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// The icon is swapped only while enabled. A hover icon that is not set leaves the current
		// icon in place.
		super.processMouseEvent(e);
		if (isEnabled()) {
			if (e.getID() == MouseEvent.MOUSE_EXITED && normalIcon != null) {
				setIcon(normalIcon);
			}
			else if (e.getID() == MouseEvent.MOUSE_ENTERED && rolloverIcon != null) {
				setIcon(rolloverIcon);
			}
		}
	}

	@Override
	public void setDisabledIcon(Icon disabledIcon) {
		// The icon is kept here and not passed to JLabel. setEnabled(false) shows it by replacing
		// the current icon.
		this.disabledIcon = disabledIcon;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Enabling always shows the normal icon, even when the mouse is over the label.
		if (enabled && normalIcon != null) {
			setIcon(normalIcon);
		}
		else if (!enabled && disabledIcon != null) {
			setIcon(disabledIcon);
		}
	}

	public void setNormalIcon(Icon icon) {
		normalIcon = icon;
	}

	public void setRolloverIcon(Icon rolloverIcon) {
		this.rolloverIcon = rolloverIcon;
	}
}
