package org.op.video.filter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.job.jobparts.OverlayText;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Painter for and on the specified image
 * 
 */
public class FilterOverlayPainter extends CvContextOwner {

	/**
	 * Map protecting from repeated execution of the image creation and to
	 * manage multi-frame overlays
	 */
	private final HashMap<List<OverlayBase>, BufferedImage> overlaysImageMap = new HashMap<>();

	public FilterOverlayPainter(IContext ctx) {
		super(ctx);
	}

	public void drawOverlay(Image2Process img, List<OverlayBase> ovrList,
			boolean isPreview) {
		// A null list means no overlay is active, and the frame is left unchanged.
		if (null == ovrList) {
			return;
		}

		BufferedImage textImage = getOverlaysImage(img, ovrList);

		Mat mat = img.getMat();
		// Overlays are drawn onto an AWT copy of the frame, which is then converted back.
		BufferedImage matImg = cvt.getImage(mat);

		Graphics2D g2d = matImg.createGraphics();
		setAntiAliasing(g2d, true);
		// make composite correct instead of saving from precedent graphic
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				(float) 1));
		g2d.drawImage(textImage, 0, 0, null);
		g2d.dispose();
		Mat textedMat = cvt.getMat(matImg);
		// copyTo writes into the Mat that img already holds, so that reference stays valid; the
		// temporary textedMat is released.
		textedMat.copyTo(img.getMat());
		cvt.release(textedMat);
	}

	/**
	 * Synchronized because the HashMap is not thread-safe. The key is the overlay list itself, so
	 * equal lists reuse one rendered image. It is redrawn when the frame size differs from its own.
	 */
	private synchronized BufferedImage getOverlaysImage(Image2Process i2p,
			List<OverlayBase> ovrList) {

		BufferedImage cached = overlaysImageMap.get(ovrList);
		if (cached == null || cached.getWidth() != i2p.getMat().width() || cached.getHeight() != i2p.getMat().height()) {

			BufferedImage bufImg = new BufferedImage(i2p.getMat().width(), i2p
					.getMat().height(), BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g2d = bufImg.createGraphics();

			// A fully transparent background makes only the overlay pixels cover the frame.
			g2d.setBackground(new Color(0, 0, 0, 0));
			g2d.clearRect(0, 0, bufImg.getWidth(), bufImg.getHeight());
			setAntiAliasing(g2d, true);

			FilterOverlayPainterText painterText = new FilterOverlayPainterText(
					getContext());
			FilterOverlayPainterImage painterImg = new FilterOverlayPainterImage(
					getContext());

			for (OverlayBase ovr : ovrList) {
				if (ovr instanceof OverlayText) {
					painterText.paintOverlayText(g2d, (OverlayText) ovr, i2p);
				} else if (ovr instanceof OverlayImage) {
					painterImg.paintOverlayImage(g2d, (OverlayImage) ovr, i2p);
				}
			}
			g2d.dispose();
			overlaysImageMap.put(ovrList, bufImg);
		}
		return overlaysImageMap.get(ovrList);
	}

	/**
	 * Activate or not the anti-aliasing according to input parameter
	 * 
	 * @param g
	 * @param aa
	 */
	private void setAntiAliasing(Graphics2D g, boolean aa) {
		// Only the text antialiasing hint is set; shapes and images are unaffected.
		Object aaOnOff = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
		if (!aa)
			aaOnOff = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aaOnOff);
	}
}
