/*
 * Base for filters: a subclass supplies only applyFilter, which edits img in place, and callers go
 * through filter, which mixes the filtered result with a copy of the original by opacity and blend
 * mode. The blur helpers give subclasses an odd kernel that grows with image size.
 */
package org.op.opencv.effects;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public abstract class Effect extends CvContextOwner {

	protected CvImageAdjustments cvImgAdj = new CvImageAdjustments(getContext());
	protected ImageBlending imgBlend = new ImageBlending();
	protected CvImageBlending cvImgBlend = new CvImageBlending(getContext());
	protected ImageSegmentation imgSeg = new ImageSegmentation(getContext());

	public Effect(IContext ctx) {
		super(ctx);
	}

	protected abstract void applyFilter(Mat img);

	/** Fast radius blur */
	protected void blur(Mat m) {
		int nRad = getGaussianRadius(m);
		Imgproc.blur(m, m, new Size(nRad, nRad));
	}

	/**
	 * Skips the filter if the opacity is about 0.
	 */
	public void filter(Mat img, double opacity) {
		filter(img, opacity, 0);
	}

	public void filter(Mat img, double opacity, int blendMode) {
		if (opacity <= 0.0001)
			return;

		Mat clone = null;
		// Opacity 1 with mode 0 keeps the filter output with no copy; opacity 0.5 or any nonzero
		// mode clones the untouched image first, because applyFilter overwrites img.
		boolean blendNeeded = (opacity < 0.999d || blendMode != 0);
		if (blendNeeded)
			clone = cvt.clone(img);

		applyFilter(img);

		if (blendNeeded) {
			imgBlend.blend(blendMode, clone, null, img, (float) opacity, null);
			// The blended result is read from clone, so it is copied back into img before the
			// clone is released.
			clone.copyTo(img);
			cvt.release(clone);
		}
	}

	/** Best quality blur */
	protected void gaussianBlur(Mat m) {
		int nRad = getGaussianRadius(m);
		Imgproc.GaussianBlur(m, m, new Size(nRad, nRad), 1.0, 0.0, Core.BORDER_REPLICATE);
	}

	/** Use only a small radius */
	private int getGaussianRadius(Mat m) {
		int size = Math.max(m.height(), m.width());
		size = size / 125;
		size = 1 + 2 * (size / 2);

		return size;
	}

	public String getName() {
		// EffectDesert becomes Desert; every occurrence of Effect is removed and underscores
		// become spaces.
		String name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
		name = name.replace("Effect", "");
		name = name.replace("_", " ");
		return name;
	}

}
