/*
 * Encodes one OpenCV frame as JPEG bytes in memory at quality 99 and releases the native buffer
 * once they are copied. It reports mjpeg as the codec ffmpeg uses to read these frames, with no
 * pixel format override.
 */
package org.op.video.job.codec;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class FrameEncoderJpeg implements IFrameEncoder {

	@Override
	public byte[] getData(IContext ctx, Mat img) {
		MatOfByte outByteBuff = new MatOfByte();
		// JPEG stays lossy at every setting; 99 sits next to the top of OpenCV's 0 to 100 scale.
		int jpegQuality = 99;
		Imgcodecs.imencode(".jpg", img, outByteBuff,
				new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, jpegQuality, 0));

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
		return "mjpeg";
	}




}
