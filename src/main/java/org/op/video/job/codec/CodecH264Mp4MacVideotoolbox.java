/*
 * Configures ffmpeg for H.264 MP4 through macOS VideoToolbox hardware encoding, with yuv420p
 * pixels and a single target bitrate taken from the quality-based HD reference. isSupported only
 * checks whether the process runs on macOS.
 */
package org.op.video.job.codec;

import org.op.tools.app.ContextFactory;
import org.op.tools.os.OsTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecH264Mp4MacVideotoolbox extends OutputCodecVideoH264Hardware {

	public static final double DEFAULT_FPS = 29.97d;
	public static final int Q_H264_MIN = 400;
	public static final int Q_H264_MAX = 40000;


	public static boolean isSupported() {
		return new OsTools(ContextFactory.getRoot()).isOsMac();
	}

	@Override
	protected double getBitrateHd30Fps() {
		// Uses the same integer formula as the software H.264 codec: quality 50 gives 400 + 49 *
		// 396 = 19804.
		return (double) (Q_H264_MIN+ ((this.getQuality()-1)* ((Q_H264_MAX-Q_H264_MIN)/100)));
	}

	@Override
	public String getDisplayName() {return "MP4 (H.264) - macOS Hardware Encoding";}

	@Override
	public boolean isNonDecodableAudioCopySupported() {return true;}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("h264_videotoolbox");
		ffmpeg.addArgument("-pix_fmt");
		ffmpeg.addArgument("yuv420p");
		ffmpeg.addArgument("-b:v");
		ffmpeg.addArgument(this.getOutputBitratePerSecond(j)+"k");
	}

}
