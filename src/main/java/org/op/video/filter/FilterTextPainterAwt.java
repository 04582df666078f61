/*
 * Draws overlay texts with Java2D. The texts of a list are rendered into a transparent image the
 * size of the frame and cached. That image is composited over an image copy of the frame, and the
 * result is copied back into the frame's mat.
 */
package org.op.video.filter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.video.job.jobparts.OverlayText;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FilterTextPainterAwt extends FilterTextPainter {
	/**
	 * Keyed by the overlay list, so equal lists share one image. The image is redrawn when the
	 * mat size differs from the size it was drawn for.
	 */
	private final HashMap<List<OverlayText>, BufferedImage> textImageMap = new HashMap<>();

	public FilterTextPainterAwt(IContext ctx) {
		super(ctx);
	}

	@Override
	public void drawOverlay(Image2Process img, List<OverlayText> ftList, boolean isPreview) {
		BufferedImage textImage = getTextImage(img, ftList);
		Mat mat = img.getMat();
		BufferedImage matImg = cvt.getImage(mat);
		Graphics2D g2d = matImg.createGraphics();
		setAntiAliasing(g2d, true);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g2d.drawImage(textImage, 0, 0, null);
		g2d.dispose();
		Mat textedMat = cvt.getMat(matImg);
		// Copying into the existing mat keeps the same mat object on the Image2Process.
		textedMat.copyTo(img.getMat());
		cvt.release(textedMat);
	}

	@Override
	protected float getFontSizeMultiplier() {
		return (float) 4.0;
	}

	/**
	 * Synchronized because it reads and writes the shared cache. The image is rebuilt only when no
	 * entry exists or its size differs from the current mat.
	 */
	private synchronized BufferedImage getTextImage(Image2Process img, List<OverlayText> ftList) {
		BufferedImage cached = textImageMap.get(ftList);
		Mat mat = img.getMat();
		if (cached == null || cached.getWidth() != mat.width() || cached.getHeight() != mat.height()) {
			BufferedImage bufImg = new BufferedImage(mat.width(), mat.height(), BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g2d = bufImg.createGraphics();
			g2d.setBackground(new Color(0, 0, 0, 0));
			g2d.clearRect(0, 0, bufImg.getWidth(), bufImg.getHeight());
			for (OverlayText ft : ftList) {
				setAntiAliasing(g2d, true);
				g2d.setColor(ft.getColorText());
				float scaledFontSize = getScaledFontSize(img, ft.getFont().getSize2D());
				g2d.setFont(ft.getFont().deriveFont(scaledFontSize));
				FontMetrics fm = g2d.getFontMetrics();
				String ftText = ft.getText();
				// Padding newlines with spaces keeps empty lines through split; "a\n\nb" becomes
				// "a ", " " and " b", three lines.
				ftText = ftText.replace("\n", " \n ");
				String[] lines = ftText.split("\n");
				int startX = getStartPoint(mat.width(), mat.height(), mat.width(), ft.gethAlign());
				int startY = getStartPoint(mat.width(), mat.height(), mat.height(), ft.getvAlign());
				// Top-aligned text is raised by the leading plus maximum descent, because getLineY
				// places the first line a full line height below the start.
				if (ft.getvAlign() == 3)
					startY -= fm.getLeading() + fm.getMaxDescent();
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					int lineX = getLineX(fm.stringWidth(line), ft.gethAlign(), startX);
					int lineY = getLineY(i, lines.length, fm.getHeight(), ft.getvAlign(), startY);
					// The stroke is the text drawn in the stroke colour at every offset in a
					// square of radius max(1, round(4% of font size)), using DST_OVER so it lands
					// beneath pixels already drawn. For example, a 48-point font gives radius 2
					// and 25 draws.
					if (ft.isStroke()) {
						g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OVER, 1.0f));
						int scaledStrokeSize = (int) Math.round(scaledFontSize * 0.04);
						scaledStrokeSize = Math.max(scaledStrokeSize, 1);
						g2d.setColor(ft.getColorStroke());
						for (int xo = -scaledStrokeSize; xo <= scaledStrokeSize; xo++) {
							for (int yo = -scaledStrokeSize; yo <= scaledStrokeSize; yo++) {
								g2d.drawString(line, lineX + xo, lineY + yo);
							}
						}
					}
					// Switching back to SRC_OVER puts the fill on top of the stroke.
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
					g2d.setColor(ft.getColorText());
					g2d.drawString(line, lineX, lineY);
				}
			}
			g2d.dispose();
			textImageMap.put(ftList, bufImg);
		}
		return textImageMap.get(ftList);
	}

	private void setAntiAliasing(Graphics2D g, boolean aa) {
		if (aa)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		else
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}
}
