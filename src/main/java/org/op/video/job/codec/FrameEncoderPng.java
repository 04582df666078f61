/*
 * Encodes one OpenCV frame as PNG bytes, which keep an alpha channel, and serves as the default
 * encoder for the WebM alpha and WebP codecs. The native buffer is released after copying, and png
 * is reported as ffmpeg's input codec.
 */
package org.op.video.job.codec;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class FrameEncoderPng implements IFrameEncoder {

	@Override
	public byte[] getData(IContext ctx, Mat img) {

		MatOfByte outByteBuff = new MatOfByte();
		// Level 9 gives the smallest lossless frames at the highest CPU cost per frame.
		MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION, 9, 0);
		Imgcodecs.imencode(".png", img, outByteBuff, params); 
		byte[] byteBufArr = outByteBuff.toArray();
		CvTools.getInstance(ctx).release(outByteBuff);

		return byteBufArr;
	}

	@Override
	public String getPixFmt() {
		return null;
	}

	@Override
	public String getVCodec() {
		return "png";
	}

}
