package org.op.video.filter;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Converts a mask (float array, one value 0..1 per pixel in row order) to a Mat, and back.<br>
 * The OpenCV counterpart of MaskMakerFx: reading a Mat uses the pixel brightness (the largest channel value).
 */
public class MaskMakerCv extends CvContextOwner {

	public MaskMakerCv(IContext ctx) {
		super(ctx);
	}

	/**
	 * mask must hold at least width*height values in row order. The result is a CV_32F Mat.
	 */
	public Mat getMask(float[] mask, int width, int height) {
		return cvt.getMask(mask, new Size(width, height));
	}

	/**
	 * Reads one value per pixel in row order. 8-bit images give brightness/255, so black is 0 and white 1;
	 * float images are read as they are and clamped to 0..1.
	 */
	public float[] getMask(Mat maskMat) {
		Mat gray = maskMat;
		if (maskMat.channels() > 1) {
			// Brightness: the largest of the channels
			List<Mat> channels = cvt.getChannels(maskMat);
			gray = cvt.createMat();
			channels.get(0).copyTo(gray);
			for (int c = 1; c < channels.size(); c++) {
				Core.max(gray, channels.get(c), gray);
			}
			cvt.release(channels);
		}

		int depth = gray.depth();
		double scale = (depth == CvType.CV_32F || depth == CvType.CV_64F) ? 1.0 : (depth == CvType.CV_16U ? 1.0 / 65535 : 1.0 / 255);
		Mat floatMat = cvt.createMat();
		gray.convertTo(floatMat, CvType.CV_32F, scale);
		if (gray != maskMat) {
			cvt.release(gray);
		}

		float[] maskArr = new float[floatMat.rows() * floatMat.cols()];
		floatMat.get(0, 0, maskArr);
		cvt.release(floatMat);

		for (int i = 0; i < maskArr.length; i++) {
			maskArr[i] = Math.max(0f, Math.min(1f, maskArr[i]));
		}
		return maskArr;
	}
}
