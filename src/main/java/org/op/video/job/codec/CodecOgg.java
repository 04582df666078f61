/*
 * Configures ffmpeg for Theora video and Vorbis audio in an OGG container, with a quality-scaled
 * bitrate and a 10M buffer. The only metadata written is the title, and only when output metadata
 * is enabled.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecOgg extends OutputCodecVideoCompressed {
	public static final int Q_OGG_MIN = 400;
	public static final int Q_OGG_MAX = 40000;
	@Override
	public boolean canChooseQuality() {return true;}

	@Override
	protected double getBitrateHd30Fps() {
		// Uses the same step of 396 as the H.264 codecs: quality 1 gives 400, and quality 100
		// gives 39604.
		return (double) (Q_OGG_MIN+ ((this.getQuality()-1)* ((Q_OGG_MAX-Q_OGG_MIN)/100)));
	}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() { return new FrameEncoderJpeg(); }

	@Override
	public String getDisplayName() {return "OGG";}

	@Override
	public String getFileExtension() {return "ogv";}

	@Override
	protected String[] getSupportedMeta() {
		// Lists only the title entry, which matches what putMetaParams writes.
		return new String[] { "metatitle" };
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {return false;}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("libvorbis");
	}
	@Override
	public void putMetaParams(FfMpegExecutor ffmpeg,Job j) {
		OutputMeta meta = j.getOutputSettings().getMeta();
		// The title is written only when metadata is enabled, whether or not it is empty.
		if(meta.isEnabled()) {
			putMeta(ffmpeg, "title", meta.getTitle());
		}
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		final int bitrate = this.getOutputBitratePerSecond(j);
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("libtheora");
		ffmpeg.addArgument("-b:v");
		ffmpeg.addArgument(bitrate+"k");
		ffmpeg.addArgument("-bufsize");
		ffmpeg.addArgument("10M");
	}
}
