/*
 * Encodes animated WebP with libwebp from PNG frames, keeping alpha through yuva420p and carrying
 * no audio. Quality 100 switches to lossless mode, while lower values are passed as -q, and the
 * estimated bitrate follows the same split. The loop settings from the job's output settings
 * become the -loop count, and the output is forced to the webp muxer.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecWebp extends OutputCodecVideoCompressed {

	@Override
	public boolean canChooseQuality() {
		return true;
	}

	@Override
	public boolean canLoop() {
		return true;
	}

	/**
	 * Like GIF and APNG: the fully external merge always maps an audio stream, which WebP can't hold.
	 */
	@Override
	public boolean canProcessExternally() {
		return false;
	}

	@Override
	protected double getBitrateHd30Fps() {
		// Rises linearly from 21,500 at quality 1 to 168,500 at 99, then jumps to 600,000 at 100
		// because that setting is lossless.
		int q = getQuality();
		if (q == 100)
			return 600000; // lossless
		return 20000 + q * 1500;
	}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() {
		return new FrameEncoderPng();
	}

	@Override
	public String getDisplayName() {
		return OutputCodec.OUT_FORMAT_WEBP;
	}

	@Override
	public String getFileExtension() {
		return "webp";
	}

	@Override
	public boolean isAudioSupported() {
		return false;
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {
		return false;
	}

	@Override
	public boolean isSizeFixRequired() {
		return false;
	}

	@Override
	public boolean isSupportEndlessLoop() {
		return true;
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

	/**
	 * Adds nothing, since WebP output carries no audio stream.
	 */
	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("libwebp");
		ffmpeg.addArgument("-pix_fmt");
		ffmpeg.addArgument("yuva420p");

		if (getQuality() == 100) {
			ffmpeg.addArgument("-lossless");
			ffmpeg.addArgument("1");
		} else {
			ffmpeg.addArgument("-lossless");
			ffmpeg.addArgument("0");
			ffmpeg.addArgument("-q");
			ffmpeg.addArgument("" + getQuality());
		}

		OutputSettings os = j.getOutputSettings();

		// loop count: 0 = forever, 1 = play once
		int loopcnt = os.getLoopCount();
		// The stored count is used only when looping is on but not forever: loop plus forever
		// gives 0, loop off gives 1, and loop with a stored count of 3 gives 3.
		if (os.isLoop() && os.isLoopForever())
			loopcnt = 0;
		else if (!os.isLoop())
			loopcnt = 1;

		// A negative stored count leaves -loop out, so the muxer's own default applies.
		if (loopcnt >= 0) {
			ffmpeg.addArgument("-loop");
			ffmpeg.addArgument("" + loopcnt);
		}

		ffmpeg.addArgument("-f");
		ffmpeg.addArgument("webp");
	}

}
