/*
 * Encodes WebM with the VP8 libvpx encoder and Vorbis audio. The video bitrate comes from the
 * quality slider through getBitrateHd30Fps and the inherited getOutputBitratePerSecond, and only a
 * title is written as metadata. The alpha and VP9 variants extend this class and replace the video
 * arguments.
 */
package org.op.video.job.codec;

import org.op.tools.os.OsTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecWebm extends OutputCodecVideoCompressed {

	public static final int Q_WEBM_MIN = 400;
	public static final int Q_WEBM_MAX = 40_000;

	@Override
	public boolean canChooseQuality() {
		return true;
	}

	@Override
	protected double getBitrateHd30Fps() {
		// Integer division makes the step 396 per quality point, so quality 1 gives 400, 75 gives
		// 29,704 and 100 gives 39,604.
		return Q_WEBM_MIN + (getQuality() - 1) * ((Q_WEBM_MAX - Q_WEBM_MIN) / 100);
	}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() {
		return new FrameEncoderJpeg();
	}

	@Override
	public String getDisplayName() {
		return "WebM";
	}

	@Override
	public String getFileExtension() {
		return "webm";
	}

	@Override
	protected String[] getSupportedMeta() {
		return new String[] { "metatitle" };
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {
		return false;
	}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("libvorbis");
	}

	@Override
	public void putMetaParams(FfMpegExecutor ffmpeg, Job j) {
		OutputMeta meta = j.getOutputSettings().getMeta();

		if (meta.isEnabled()) {
			putMeta(ffmpeg, "title", meta.getTitle()); // only title is supported for WebM
		}
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		int bitrate = getOutputBitratePerSecond(j);
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("libvpx");
		ffmpeg.addArgument("-b:v");
		// The k suffix makes ffmpeg read the number as kilobits per second.
		ffmpeg.addArgument(bitrate + "k");
		ffmpeg.addArgument("-bufsize");
		ffmpeg.addArgument("10M");
		// The -threads argument is added only when at least four processors are reported;
		// otherwise it is left out.
		if (new OsTools(j.getContext()).getProcessors() >= 4) {
			ffmpeg.addArgument("-threads");
			ffmpeg.addArgument("4");
		}
	}
}
