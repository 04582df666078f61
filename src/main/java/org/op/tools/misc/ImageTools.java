package org.op.tools.misc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * AWT image helpers.
 */
public class ImageTools extends ContextOwner {

	public ImageTools(IContext ctx) {
		super(ctx);
	}

	/**
	 * An independent copy with the same type, colour model and pixels.
	 */
	public BufferedImage deepCopy(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		WritableRaster raster = bi.copyData(bi.getRaster().createCompatibleWritableRaster());
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * A copy of the image drawn into a new image of the given BufferedImage type (e.g.
	 * TYPE_3BYTE_BGR).
	 */
	public BufferedImage convert(BufferedImage src, int imageType) {
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), imageType);
		Graphics2D g = dst.createGraphics();
		try {
			g.drawImage(src, 0, 0, null);
		} finally {
			g.dispose();
		}
		return dst;
	}
}
