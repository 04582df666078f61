/*
 * Provides layout helpers for overlay text painters. Margins are 5% of the smaller image side,
 * start points and per-line positions come from alignment codes, and font sizes are scaled to the
 * frame. Horizontal codes are 0 left, 1 centre and 2 right; vertical codes are 3 top, 1 centre and
 * 4 bottom.
 */
package org.op.video.filter;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.jobparts.OverlayText;
import org.op.video.processor.Image2Process;

public abstract class FilterTextPainter extends CvContextOwner {
	public static final double BORDERPCT = 0.05;

	public FilterTextPainter(IContext ctx) {
		super(ctx);
	}

	public abstract void drawOverlay(Image2Process img, List<OverlayText> ftList, boolean isPreview);

	protected int getBorder(int imgWidth, int imgHeight) {
		// For 1920x1080, this gives min(96, 54) = 54 pixels.
		return (int) Math.min(imgWidth * BORDERPCT, imgHeight * BORDERPCT);
	}

	protected abstract float getFontSizeMultiplier();

	protected int getLineX(int lineWidth, int hAlign, int startX) {
		if (hAlign == 0)
			return startX;
		if (hAlign == 2)
			return startX - lineWidth;
		if (hAlign == 1)
			return startX - lineWidth / 2;
		return startX;
	}

	/**
	 * Line i sits lineHeight × (i + 1) below the block's top. For bottom alignment with 3 lines of
	 * height 20 and startY 1026, the lines land at 986, 1006 and 1026.
	 */
	protected int getLineY(int lineIndex, int totalLines, int lineHeight, int vAlign, int startY) {
		int lineOffset = lineHeight * (lineIndex + 1);
		if (vAlign == 3)
			return startY + lineOffset;
		else if (vAlign == 1)
			return startY - (lineHeight * totalLines) / 2 + lineOffset;
		else if (vAlign == 4)
			return startY - lineHeight * totalLines + lineOffset;
		return startY + lineOffset;
	}

	protected float getScaledFontSize(Image2Process img, float origSize) {
		try {
			double matW = img.getMat().size().width;
			double origW = img.getJob().getOriginalSize().width;
			double scale = matW / origW;
			// Size 12 at half the original width with multiplier 4 gives 24; on any exception the
			// size is returned unscaled.
			return getFontSizeMultiplier() * (float) (origSize * scale);
		}
		catch (Exception e) {
			return origSize;
		}
	}

	protected int getStartPoint(int imgWidth, int imgHeight, int widthOrHeight, int hAlignOrVAlign) {
		if (hAlignOrVAlign == 0 || hAlignOrVAlign == 3)
			return getBorder(imgWidth, imgHeight);
		if (hAlignOrVAlign == 2 || hAlignOrVAlign == 4)
			return widthOrHeight - getBorder(imgWidth, imgHeight);
		if (hAlignOrVAlign == 1)
			return widthOrHeight / 2;
		return getBorder(imgWidth, imgHeight);
	}
}
