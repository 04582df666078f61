/*
 * Configures ffmpeg for H.264 MP4 on NVIDIA GPUs through h264_nvenc. The list of usable GPUs comes
 * from an ffmpeg capability query, run on first need and kept in a static field. isSupported
 * requires Windows plus at least one GPU. The target bitrate sets the average, a peak of 1.3 times
 * the target, and a buffer of twice the target.
 */
package org.op.video.job.codec;

import java.util.List;

import org.op.tools.app.ContextFactory;
import org.op.tools.os.OsTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.FfMpegCapabilityReader;

public class CodecH264Mp4WinNvEnc extends OutputCodecVideoH264Hardware {

	public static final double DEFAULT_FPS = 29.97d;
	public static final int Q_H264_MIN = 400;
	public static final int Q_H264_MAX = 40000;
	/**
	 * Filled on the first getGpus call and reused after that.
	 */
	private static List<String> gpus=null;

	public static List<String> getGpus() {
		if(CodecH264Mp4WinNvEnc.gpus==null)
			CodecH264Mp4WinNvEnc.gpus = new FfMpegCapabilityReader(ContextFactory.getRoot()).getH264NvEncGPUs();
		return gpus;
	}
	public static boolean isSupported() {
		final boolean isWin = new OsTools(ContextFactory.getRoot()).isOsWindows();
		// Because of the short-circuit &&, the GPU query never runs when the system is not
		// Windows.
		return isWin && CodecH264Mp4WinNvEnc.getGpus().size()>0;
	}

	@Override
	protected double getBitrateHd30Fps() {
		return (double) (Q_H264_MIN+ ((this.getQuality()-1)* ((Q_H264_MAX-Q_H264_MIN)/100)));
	}


	@Override
	public String getDisplayName() {return "MP4 (H.264) - NVIDIA GPU Encoding";}

	@Override
	public boolean isNonDecodableAudioCopySupported() {return true;}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("h264_nvenc");

		final int bps = this.getOutputBitratePerSecond(j);
		// A target of 5000 gives a maxrate of 6500k and a bufsize of 10000k.
		final int max = (int)(1.3d*(double)bps);
		final int buf = 2*bps;

		ffmpeg.addArgument("-b:v");
		ffmpeg.addArgument(bps+"k");
		ffmpeg.addArgument("-maxrate:v");
		ffmpeg.addArgument(max+"k");
		ffmpeg.addArgument("-bufsize:v");
		ffmpeg.addArgument(buf+"k");
	}

}
