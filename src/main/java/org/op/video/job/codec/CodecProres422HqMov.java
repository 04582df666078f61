/*
 * Sets up ffmpeg to write a MOV with the ProRes 422 HQ profile and 16-bit little-endian PCM audio,
 * with JPEG as the default frame encoder. Quality can't be chosen, so the HD 30 fps reference
 * bitrate is a constant rather than a value taken from the quality slider.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecProres422HqMov extends OutputCodecVideoCompressed {

	/**
	 * Equals 220000, and getBitrateHd30Fps returns it whatever the quality setting is.
	 */
	public static final int Q_PRORES_422HQ = 22 * 10000;

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	protected double getBitrateHd30Fps() {
		return Q_PRORES_422HQ;
	}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() {
		return new FrameEncoderJpeg();
	}

	@Override
	public String getDisplayName() {
		return "....";
	}

	@Override
	public String getFileExtension() {
		return "mov";
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {
		return false;
	}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		// Uncompressed PCM audio needs no bitrate argument, unlike the lossy audio encoders in the
		// other codecs.
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("pcm_s16le");
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("prores");

		ffmpeg.addArgument("-profile:v");
		ffmpeg.addArgument("3"); // Profile #3 : ProRes 422 HQ
		
		ffmpeg.addArgument("-bits_per_mb");
		ffmpeg.addArgument("8000"); // bits per macroblock
	}

}
