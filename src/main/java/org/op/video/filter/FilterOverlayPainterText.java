/*
 * Draws multi-line overlay text onto the overlay canvas: the font is scaled to the frame, an
 * anchor point is derived from alignment, border and offset, and each line is positioned from that
 * anchor, optionally outlined by repeated offset draws in the stroke colour before the fill text.
 */
package org.op.video.filter;

import java.awt.AlphaComposite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.op.tools.app.IContext;
import org.op.video.job.jobparts.OverlayText;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FilterOverlayPainterText extends FilterOverlayPainterBase {

	public FilterOverlayPainterText(IContext ctx) {
		super(ctx);
	}

	private float getFontSizeMultiplier() {
		// it seems awt font size are x4 to OpenCV font size
		return 4.f;
	}

	/**
	 * The font size is scaled accordingly to the preview scale and
	 * multiplication factor
	 * 
	 * @param i2p
	 * @return
	 */
	private float getScaledFontSize(Image2Process i2p, float origSize) {
		// Multiplier times original size times frame-to-original width ratio; e.g. 12 at 960 of
		// 1920 gives 4 * 6 = 24. On failure the unmultiplied original size is returned.
		try {
			double matW = i2p.getMat().size().width;
			double origW = i2p.getJob().getOriginalSize().width;
			double scale = matW / origW;
			return getFontSizeMultiplier() * (float) (origSize * scale);
		} catch (Exception e) {
			return origSize;
		}
	}

	/**
	 * Align 0 or 3 starts at the border, 2 or 4 at the far edge minus the border, 1 at the middle;
	 * e.g. 1920x1080, hAlign 2, offset 0 gives 1920 - 54 = 1866.
	 */
	private int getStartPoint(int imgWidth, int imgHeight, int widthOrHeight,
			int hAlignOrVAlign, int xOrYOffset) {
		if (hAlignOrVAlign == 0 || hAlignOrVAlign == 3) {
			return getBorder(imgWidth, imgHeight) + xOrYOffset;
		} else if (hAlignOrVAlign == 2 || hAlignOrVAlign == 4) {
			return widthOrHeight - getBorder(imgWidth, imgHeight) + xOrYOffset;
		} else if (hAlignOrVAlign == 1) {
			return widthOrHeight / 2 + xOrYOffset;
		} else { //default
			return getBorder(imgWidth, imgHeight) + xOrYOffset;
		}
	}

	/**
	 * Right-aligned lines end at the anchor, centred lines straddle it.
	 */
	private int getTextLineX(int lineWidth, int hAlign, int startX) {
		if (hAlign == 0)
			return startX;
		if (hAlign == 2)
			return startX - lineWidth;
		if (hAlign == 1)
			return startX - lineWidth / 2;
		return startX; // default
	}

	/**
	 * Y is a baseline, hence the (index + 1) line offset. With bottom alignment, height 30 and two
	 * lines at anchor 1026, baselines fall at 996 and 1026, so the last line sits on the anchor.
	 */
	private int getTextLineY(int lineIndex, int totalLines, int lineHeight,
			int vAlign, int startY) {
		int lineOffset = lineHeight * (lineIndex + 1);
		if (vAlign == 3)
			return startY + lineOffset;
		if (vAlign == 1)
			return startY - lineHeight*totalLines/2 + lineOffset;
		if (vAlign == 4)
			return startY - lineHeight*totalLines + lineOffset;
		return startY + lineOffset; //default
	}

	/**
	 * paint the {@link OverlayText} on the specified {@link Graphics2D}
	 * composite.
	 * 
	 * @param g2d
	 * @param ft
	 * @param i2p
	 */
	public void paintOverlayText(Graphics2D g2d, OverlayText ft,
			Image2Process i2p) {
		Mat mat = i2p.getMat();
		
		final int startX;
		int startY;

		g2d.setColor(ft.getColorText());
		float scaledFontSize = getScaledFontSize(i2p, ft.getFont().getSize2D());
		g2d.setFont(ft.getFont().deriveFont(scaledFontSize));
		FontMetrics fm = g2d.getFontMetrics();

		String ftText = ft.getText();
		// split drops trailing empty strings, so a trailing newline adds no extra line.
		String[] lines = ftText.split("\n");

		startX = getStartPoint(mat.width(), mat.height(), mat.width(),
				ft.gethAlign(), getScaledXOffset(i2p, ft));
		startY = getStartPoint(mat.width(), mat.height(), mat.height(),
				ft.getvAlign(), getScaledYOffset(i2p, ft));

		int lineX, lineY;
		
		// slightly reposition up "from top" labels
		if (ft.getvAlign() == 3) {
			// Subtracts leading plus max descent so top-aligned text rises above the border
			// offset.
			startY = startY - (fm.getLeading() + fm.getMaxDescent());
		}
		
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			
			lineX = getTextLineX(fm.stringWidth(line),
					ft.gethAlign(), startX);
			lineY = getTextLineY(i,lines.length,
					g2d.getFontMetrics().getHeight(),
					ft.getvAlign(), startY);

			if (ft.isStroke()) {
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1));
				// draw text multiple times to form an outline
				int scaledStrokeSize = (int) Math.round(scaledFontSize * 0.04);
				scaledStrokeSize = Math.max(scaledStrokeSize, 1);

				g2d.setColor(ft.getColorStroke());
				for (int xo = -scaledStrokeSize; xo <= scaledStrokeSize; xo++) {
					for (int yo = -scaledStrokeSize; yo <= scaledStrokeSize; yo++) {
						g2d.drawString(line, lineX+xo, lineY+yo);
					}
				}
			}

			// Fill text is drawn last so it covers the centre of the outline.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float) 1));
			g2d.setColor(ft.getColorText());
			g2d.drawString(line, lineX, lineY);
		}
	}
}
