/*
 * Panel that fills its whole area with a vertical gradient from a top color to a bottom color.
 * Colors that are not set fall back to the current background, darker at the top and brighter at
 * the bottom. The setters only store the colors and do not trigger a repaint.
 */
package org.op.tools.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class JPanelGradient extends JPanel {
	private static final long serialVersionUID = -3584371784146898278L;
	Color backgroundGradientTop = null;
	Color backgroundGradientBottom = null;

	public Color getBackgroundGradientBottom() {
		if (backgroundGradientBottom != null)
			return backgroundGradientBottom;
		else
			return getBackground().brighter();
	}

	public Color getBackgroundGradientTop() {
		if (backgroundGradientTop != null)
			return backgroundGradientTop;
		else
			return getBackground().darker();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// setup gradient
		GradientPaint gp = new GradientPaint(0, 0, getBackgroundGradientTop(), 0, getHeight(), getBackgroundGradientBottom());
		g2d.setPaint(gp);

		// draw gradient
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}

	public void setBackgroundGradientBottom(Color backgroundGradientBottom) {
		this.backgroundGradientBottom = backgroundGradientBottom;
	}

	public void setBackgroundGradientTop(Color backgroundGradientTop) {
		this.backgroundGradientTop = backgroundGradientTop;
	}
}
