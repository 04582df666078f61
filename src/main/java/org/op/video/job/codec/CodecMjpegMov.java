/*
 * Configures ffmpeg for Motion JPEG in a MOV container with MP3 audio. It feeds JPEG-encoded
 * frames and uses a target video bitrate scaled from the quality value.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecMjpegMov extends OutputCodecVideoCompressed {
	public static final int Q_MJPEG_MIN = 1500;
	public static final int Q_MJPEG_MAX = 135000;

	@Override
	public boolean canChooseQuality() {return true;}

	@Override
	protected double getBitrateHd30Fps() {
		// The integer step is (135000 - 1500) / 100 = 1335, so quality 1 gives 1500 and quality
		// 100 gives 133665.
		return (double) (Q_MJPEG_MIN+ ((this.getQuality()-1)* ((Q_MJPEG_MAX-Q_MJPEG_MIN)/100)));
	}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() { return new FrameEncoderJpeg(); }

	@Override
	public String getDisplayName() {return "MOV (Motion JPEG)";}

	@Override
	public String getFileExtension() {return "mov";}

	@Override
	public boolean isNonDecodableAudioCopySupported() {return true;}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("mp3");
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("mjpeg");
		ffmpeg.addArgument("-b:v");
		final String bitrate = this.getOutputBitratePerSecond(j)+"k";
		ffmpeg.addArgument(bitrate);
	}
}
