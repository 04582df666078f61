/*
 * Encodes WMV files with the msmpeg4 video encoder at a bitrate derived from quality, and WMA v2
 * audio at 384 kbit/s, with JPEG as the default frame encoder.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecWmv extends OutputCodecVideoCompressed {

	public final static int Q_WMV_MIN = 1750;
	public static final int Q_WMV_MAX = 70_000;

	@Override
	public boolean canChooseQuality() {
		return true;
	}

	@Override
	protected double getBitrateHd30Fps() {
		// Integer division makes the step 682 per quality point, so quality 1 gives 1,750, 75
		// gives 52,218 and 100 gives 69,268.
		return Q_WMV_MIN + (getQuality() - 1) * ((Q_WMV_MAX - Q_WMV_MIN) / 100);
	}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() {
		return new FrameEncoderJpeg();
	}

	@Override
	public String getDisplayName() {
		return "WMV";
	}

	@Override
	public String getFileExtension() {
		return "wmv";
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {
		return true;
	}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("wmav2"); // Windows Media Audio 2
		ffmpeg.addArgument("-b:a");
		ffmpeg.addArgument("384k");
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {

		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("msmpeg4");

		ffmpeg.addArgument("-b:v");
		// The k suffix makes ffmpeg read the number as kilobits per second.
		String bitrate = getOutputBitratePerSecond(j) + "k";


		ffmpeg.addArgument(bitrate);

	}

}
