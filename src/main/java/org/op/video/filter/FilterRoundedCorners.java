/*
 * Paints the corners outside a rounded rectangle in the job part's colour, blending that colour
 * through a mask drawn with Java2D and reused while frame size and radius stay the same.
 */
package org.op.video.filter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FilterRoundedCorners extends FilterBase {

	private static final String COMPUTINGTIME = JavaApplication.getLabel("ctroundcorners");

	/**
	 * Cached mask and the width, height and radius it was built for; -1 forces a build on first
	 * use.
	 */
	float[] mask = null;
	int maskForWidth = -1;
	int maskForHeight = -1;
	int rForMask = -1;

	public FilterRoundedCorners(JobPart jp) {
		super(jp);
	}

	/**
	 * Synchronized so concurrent frames don't rebuild the shared cache together. Draws a black
	 * antialiased rounded rectangle on white, then turns it into a float mask.
	 */
	private synchronized void createMaskIfNeeded(Mat m, JobPartRoundedCorners jprc) {
		int r = getRadius(m, jprc);
		if (mask == null || maskForHeight != m.height() || maskForWidth != m.width() || rForMask != r) {

			rForMask = r;
			BufferedImage bi = new BufferedImage(m.width(), m.height(), BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = (Graphics2D) bi.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.white);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

			g.setColor(Color.black);
			g.fillRoundRect(0, 0, bi.getWidth(), bi.getHeight(), r, r);
			g.dispose();

			Mat maskmat = cvt.getMat(bi);
			mask = new MaskMakerCv(getContext()).getMask(maskmat);
			cvt.release(maskmat);

			maskForHeight = m.height();
			maskForWidth = m.width();
		}

	}

	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}

	/**
	 * A fraction of the shorter side: 0.05 on 1920x1080 gives 54 pixels, used as arc width and
	 * height.
	 */
	private int getRadius(Mat m, JobPartRoundedCorners jprc) {
		double r = jprc.getRadius();
		double smallsize = Math.min(m.width(), m.height());
		return (int) (r * smallsize);
	}

	@Override
	public void process(Image2Process img) {
		JobPartRoundedCorners jpRc = img.getJobParts().getRoundedCorners();
		if (!jpRc.isEnabled() || cvt.isEmpty(img.getMat()) || jpRc.getRadius() < 0.001d) return;

		Mat m = img.getMat();

		createMaskIfNeeded(m, jpRc);

		Color c = jpRc.getColor();

		ImageBlending ib = new ImageBlending();
		ib.normal(m, c, null, 1.0f, mask);

	}

}
