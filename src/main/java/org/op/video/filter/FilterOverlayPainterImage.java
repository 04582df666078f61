/*
 * Paints a stored library image onto the overlay canvas: the image is fetched by id, resized to
 * the overlay size scaled to the current frame and crop, cached per size inside the overlay, then
 * drawn at an aligned position with the overlay's opacity.
 */
package org.op.video.filter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.op.tools.app.IContext;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.processor.Image2Process;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FilterOverlayPainterImage extends FilterOverlayPainterBase {

	public FilterOverlayPainterImage(IContext ctx) {
		super(ctx);
	}

	/**
	 * Returns null for a negative id or when lookup fails; callers treat null as nothing to paint.
	 */
	private Mat getImageMat(OverlayImage oi) {
		try {
			int id = oi.getImageId();
			if (id < 0)
				return null;
			StoredImage im = StoredImageLibrary.getInstance(getContext())
					.getImage(id);
			return im.getImg();
			
		} catch (Exception ex) {
			log(ex);
			return null;
		}
	}

	/**
	 * hAlign 0 places the left edge at the offset, 2 the right edge at the frame edge, anything
	 * else centres; e.g. width 1920, image 200 wide, centred, offset 0 gives 960 - 100 = 860.
	 * Unlike text, no border margin is added.
	 */
	private int getImageX(Image2Process i2p, Size imageSize, int wmW,
			OverlayBase ob) {
		if (ob.gethAlign() == 0) {
			return getScaledXOffset(i2p, ob);
		} else if (ob.gethAlign() == 2) {
			return (int) (imageSize.width - wmW + getScaledXOffset(i2p, ob));
		} else {
			return (int) (imageSize.width / 2 - wmW / 2 + getScaledXOffset(i2p,
					ob));
		}
	}

	/**
	 * Same scheme vertically with vAlign 3 for top and 4 for bottom; other values centre.
	 */
	private int getImageY(Image2Process i2p, Size imageSize, int wmH,
			OverlayBase ob) {
		if (ob.getvAlign() == 3) {
			return getScaledYOffset(i2p, ob);
		} else if (ob.getvAlign() == 4) {
			return (int) (imageSize.height - wmH + getScaledYOffset(i2p, ob));
		} else {
			return (int) (imageSize.height / 2 - wmH / 2 + getScaledYOffset(
					i2p, ob));
		}
	}

	/**
	 * read the {@link OverlayImage#getImageId()} scaled image. If it is not yet
	 * scaled for the current {@link OverlayImage#getSize()} and the necessary
	 * resolution, generate first this image
	 * 
	 * @param i2p
	 * @param oi
	 * @return
	 */
	private BufferedImage getScaledImage(Image2Process i2p, OverlayImage oi) {
		Mat wm = getImageMat(oi);
		if (wm != null) {
			Size scalesize = getScaledSize(i2p, oi, wm);

			// Resizing and conversion only happen for a size not yet cached in this overlay, so
			// repeated frames of the same size reuse the converted image; the resized Mat is
			// released once converted.
			if (!oi.getScaledImages().containsKey(scalesize)) {
				Mat wm2 = cvt.resize(wm, scalesize);

				BufferedImage img = cvt.getImage(wm2);
				cvt.release(wm2);
				oi.getScaledImages().put(scalesize, img);
			}
			return oi.getScaledImages().get(scalesize);
		} else
			return null;
	}

	/**
	 * Scale is frame width divided by crop width and by the uncropped original width; e.g. a
	 * 960-wide frame, crop 1, original 1920 gives 0.5, so size 200 fits the image inside a 100x100
	 * box. If anything throws, the scale stays 1.
	 */
	private Size getScaledSize(Image2Process i2p, OverlayImage oi, Mat wm) {
		double imgScale = 1;
		// scale relative to the uncropped original width
		double uncroppedWidth = i2p.getJob().getOriginalSize().width; 
		try {
			JobPartRotate jobrc = i2p.getJob().getJobParts()
					.getRotateCrop();
			double crop = 1;
			if (null != jobrc && jobrc.isEnabled())
				crop = jobrc.getCropRect().w;
			imgScale = i2p.getMat().size().width / crop / uncroppedWidth;
		} catch (Exception e) {
		}

		Size scalesize = cvt.fitIn(wm.size().width, wm.size().height,
				oi.getSize() * imgScale, oi.getSize() * imgScale);
		return scalesize;
	}

	/**
	 * paint the {@link OverlayImage#getImageId()} on the specified
	 * {@link Graphics2D} composite.
	 * 
	 * @param g2d
	 * @param ft
	 * @param i2p
	 */
	public void paintOverlayImage(Graphics2D g2d, OverlayImage ft,
			Image2Process i2p) {
		BufferedImage scaledImg = getScaledImage(i2p, ft);
		if (null == scaledImg)
			return;
		// The finally block puts the composite back to full opacity so a failed or finished draw
		// never leaves later overlays on the same canvas faded.
		try {
			g2d.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, (float) ft.getOpacity()));

			Mat mat = i2p.getMat();
			int imageX = getImageX(i2p, mat.size(), scaledImg.getWidth(), ft);
			int imageY = getImageY(i2p, mat.size(), scaledImg.getHeight(), ft);
			g2d.drawImage(scaledImg, imageX, imageY, null);
		} finally {
			g2d.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, (float) 1));
		}

	}
}
