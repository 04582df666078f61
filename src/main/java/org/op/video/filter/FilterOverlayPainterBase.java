/*
 * Shared placement helpers for the overlay painters: a border margin derived from the frame size,
 * and scaling of overlay offsets from original-frame units to the size of the frame actually being
 * painted.
 */
package org.op.video.filter;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class FilterOverlayPainterBase extends CvContextOwner {
	private static final double BORDERPCT = 0.05;

	public FilterOverlayPainterBase(IContext ctx) {
		super(ctx);
	}

	/**
	 * Margin is 5% of the smaller side, truncated; e.g. 1920x1080 gives min(96, 54) = 54 pixels.
	 */
	protected int getBorder(int imgWidth, int imgHeight) {
		return (int) Math.min(imgWidth * BORDERPCT, imgHeight * BORDERPCT);
	}

	protected int getBorder(Size s) {
		return getBorder((int) s.width, (int) s.height);
	}

	protected int getScaledXOffset(Image2Process i2p, OverlayBase ob) {
		return (int) (ob.getXOffset() * getScaleToOriginal(i2p));
	}

	protected int getScaledYOffset(Image2Process i2p, OverlayBase ob) {
		return (int) (ob.getYOffset() * getScaleToOriginal(i2p));
	}
	

	/**
	 * Ratio of current frame width to original width; e.g. a 480-wide preview of a 1920-wide
	 * source gives 0.25, so an offset of 40 becomes 10. Any failure is logged and yields 1,
	 * leaving offsets unscaled.
	 */
	protected double getScaleToOriginal(Image2Process i2p) {
		try {
			return i2p.getMat().size().width
					/ i2p.getJob().getOriginalSize().width;
		} catch (Exception ex) {
			log(ex);
		}
		return 1;
	}
}
