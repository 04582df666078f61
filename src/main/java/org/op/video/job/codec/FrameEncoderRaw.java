package org.op.video.job.codec;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Passes frames as raw bgr24 bytes (width*height*3 per frame), so ffmpeg reads them as rawvideo without
 * decoding an image format.
 */
public class FrameEncoderRaw implements IFrameEncoder {

	@Override
	public byte[] getData(IContext ctx, Mat img) {
		CvTools cvt = CvTools.getInstance(ctx);
		Mat bgr = img;
		// ffmpeg expects exactly 3 bytes per pixel: gray and BGRA frames are converted first
		if (img.channels() == 1) {
			bgr = cvt.createMat();
			Imgproc.cvtColor(img, bgr, Imgproc.COLOR_GRAY2BGR);
		} else if (img.channels() == 4) {
			bgr = cvt.createMat();
			Imgproc.cvtColor(img, bgr, Imgproc.COLOR_BGRA2BGR);
		}
		if (bgr.depth() != CvType.CV_8U) {
			Mat b8 = cvt.createMat();
			bgr.convertTo(b8, CvType.CV_8U, bgr.depth() == CvType.CV_16U ? 255.0 / 65535.0 : 1.0);
			if (bgr != img) {
				cvt.release(bgr);
			}
			bgr = b8;
		}
		if (!bgr.isContinuous()) {
			Mat cont = bgr.clone();
			if (bgr != img) {
				cvt.release(bgr);
			}
			bgr = cont;
		}

		byte[] byteBufArr = new byte[(int) (bgr.total() * bgr.channels())];
		bgr.get(0, 0, byteBufArr);
		if (bgr != img) {
			cvt.release(bgr);
		}
		return byteBufArr;
	}

	@Override
	public String getPixFmt() {
		return "bgr24";
	}

	@Override
	public String getVCodec() {
		return "rawvideo";
	}

}
