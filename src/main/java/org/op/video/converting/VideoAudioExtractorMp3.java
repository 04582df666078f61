/*
 * Drops the video and re-encodes the audio to stereo mp3 at the highest variable-bitrate quality,
 * -q:a 0.
 */
package org.op.video.converting;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoAudioExtractorMp3 extends VideoAudioExtractor {

	public VideoAudioExtractorMp3(Job j) {
		super(j);
	}

	@Override
	protected void appendAudioFormat(FfMpegExecutor ffmpeg) {
		ffmpeg.addArgument("-vn");
		ffmpeg.addArgument("-q:a");
		ffmpeg.addArgument("0");
		ffmpeg.addArgument("-ac");
		// -ac 2 downmixes to two channels, for example from a 5.1 source.
		ffmpeg.addArgument("2");
	}

	@Override
	public String getExtension() {
		return "mp3";
	}

}
