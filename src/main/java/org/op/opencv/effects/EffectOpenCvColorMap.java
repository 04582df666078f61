package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Abstract class to implement a filter which uses the OpenCv color map.
 */
public abstract class EffectOpenCvColorMap extends Effect {

	/**
	 * Shared by subclasses for blending img with the color map inside apply.
	 */
	protected ImageBlending ib = new ImageBlending();

	public EffectOpenCvColorMap(IContext ctx) {
		super(ctx);
	}

	/**
	 * Apply colormap on the image.
	 * @param img	input image and result
	 * @param colorMap Mat with the ColorMap applied (COLORMAP_OCEAN, ..)
	 * @see ImageBlending for blending Mats
	 */
	protected abstract void apply(Mat img, Mat colorMap);

	@Override
	public void applyFilter(Mat img) {

		// The gray copy is the input that the color map is applied to.
		Mat gray = cvt.convertColorMode(img, Imgproc.COLOR_BGR2GRAY);
		// Allocated with the size and type of img so the blend can read it pixel for pixel beside
		// img.
		Mat colorMap = cvt.createMat(img.rows(), img.cols(), img.type());

		Imgproc.applyColorMap(gray, colorMap, getColorMap());

		apply(img, colorMap);

		// Both temporaries are released right after apply, so a subclass must not keep colorMap
		// beyond that call.
		release(gray, colorMap);
	}

	/**
	 * Gets the ColorMap.
	 * @return an int (Imgproc.COLORMAP_OCEAN, ..)
	 */
	protected abstract int getColorMap();

	private void release(Mat gray, Mat colorMap) {
		cvt.release(gray);
		cvt.release(colorMap);
	}


}
