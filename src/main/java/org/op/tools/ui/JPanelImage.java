/*
 * Panel that draws an optional background image at its top-left corner, unscaled, after the normal
 * panel painting.
 */
package org.op.tools.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class JPanelImage extends JPanel {
	private static final long serialVersionUID = -3584371784146898278L;
	BufferedImage bgImage = null;

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (bgImage != null) {
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// No scaling, so areas beyond the image keep the plain background.
			g2d.drawImage(bgImage, 0, 0, null);
		}
	}

	public void setBgImage(BufferedImage bgImage) {
		this.bgImage = bgImage;
	}
}
