package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;

/**
 * H.264 encoding to mp4 using hardware encoding
 */
abstract public class OutputCodecVideoH264Hardware extends CodecH264Mp4 {

	@Override
	public final boolean canChooseQuality() {
		return true;
	}

	@Override
	public final void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		// use aac, bitrate derived from input audio
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("aac");
		ffmpeg.addArgument("-b:a");
		try {
			// Any exception while reading the input audio, such as missing stream info, falls back
			// to 128k.
			int bitRateAac = getBitRateAac(j.getVideoInfo().getAudio());
			ffmpeg.addArgument(bitRateAac+"k");
		} catch (Exception ex) {
			ffmpeg.addArgument("128k");
		}
	}

	/**
	 * Stereo at 44100 Hz with a decoder name lacking "u8" or "s8" gives 32×2×2×2 = 256. Mono at
	 * 8000 Hz with "u8" stays at 32.
	 */
	protected final int getBitRateAac(final AudioStreamInfo inAudio) {
		// 32k per channel, doubled for sampling rates from 16 kHz, doubled again for non 8 bit input
		int bitrate = 32;
		
		bitrate *= inAudio.getChannels();
		if(inAudio.getSamplingRate() >= 16000) {
			bitrate *= 2;
		}
		final String decoder = inAudio.getDecoder().toLowerCase();
		if(!(decoder.contains("u8") || decoder.contains("s8"))) {
			bitrate *= 2;
		}

		return bitrate;
	}

	@Override
	public final String getFileExtension() {
		return "mp4";
	}

	@Override
	public final boolean isHardwareEncoding() {
		return true;
	}

}
