/*
 * Callback for ffmpeg error-stream conditions; FfmpegStreamProcessorError passes ERR_NOSEEK on
 * seek failures.
 */
package org.op.video.processor.ffmpeg.execute;

public interface IFfMpegStreamErrorHandler {
	public static final String ERR_NOSEEK = "cannot seek";
	void handleFfErr(final String err);
}
