/*
 * Drops the video and copies the audio stream unchanged. It names the extension after the source's
 * audio decoder format, so the container matches the copied codec.
 */
package org.op.video.converting;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoAudioExtractorOriginal extends VideoAudioExtractor {

	public VideoAudioExtractorOriginal(Job j) {
		super(j);
	}

	@Override
	protected void appendAudioFormat(FfMpegExecutor ffmpeg) {
		ffmpeg.addArgument("-vn");
		ffmpeg.addArgument("-acodec");
		ffmpeg.addArgument("copy");
	}

	@Override
	public String getExtension() {
		try {
			String decoderFormat = job.getVideoInfo().getAudio().getDecoderFormat();
			// A format starting with "pcm", such as pcm_s16le, becomes wav; any other name, such
			// as aac, is used as the extension as is.
			if(decoderFormat.toLowerCase().startsWith("pcm")) decoderFormat = "wav";
			return decoderFormat;
		} catch (Exception ex) {
			return null;
		}
	}

}
