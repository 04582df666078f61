/*
 * Turns a frame into bytes and names the ffmpeg codec and pixel format that decode them.
 */
package org.op.video.job.codec;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public interface IFrameEncoder {

	byte[] getData(IContext ctx, Mat img);

	String getPixFmt();
	
	String getVCodec();

}
