/*
 * Turns one OpenCV image into BMP bytes in memory and copies them to a Java array before releasing
 * the native buffer. It names bmp as the matching ffmpeg input codec and sets no pixel format.
 */
package org.op.video.job.codec;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class FrameEncoderBmp implements IFrameEncoder {
	
	@Override
	public byte[] getData(IContext ctx, Mat img) {

		MatOfByte outByteBuff = new MatOfByte();
		Imgcodecs.imencode(".bmp", img, outByteBuff);
		byte[] byteBufArr = outByteBuff.toArray();
		// The release comes after toArray because the copy has to be taken while the native buffer
		// still exists.
		CvTools.getInstance(ctx).release(outByteBuff);

		return byteBufArr;
	}

	@Override
	public String getPixFmt() {
		return null;
	}

	@Override
	public String getVCodec() {
		return "bmp";
	}

}
