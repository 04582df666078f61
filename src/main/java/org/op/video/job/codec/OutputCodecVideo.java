/*
 * Base for codecs that produce moving output. It reports itself as a motion format that needs a
 * size fix and supports audio. Subclasses supply the bitrate, the ffmpeg video and audio arguments
 * and the frame encoder. putMetaParams adds "-metadata name=value" pairs to an ffmpeg command only
 * when the job's meta is enabled.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public abstract class OutputCodecVideo extends OutputCodec {
	/**
	 * The product is 2073600 pixels; OutputCodecVideoCompressed divides the output pixel count by
	 * it to scale bitrates.
	 */
	public static final int HDRES = 1280*1620;

	@Override
	public boolean isMotionFormat() {
		return true;
	}
	
	@Override
	public boolean isSizeFixRequired() {
		return true;
	}

	protected void putMeta(FfMpegExecutor ffmpeg, String metaname, String metavalue) {
		// Skips null, empty and the literal "null" in any case, but a whitespace-only value still
		// passes.
		if (metavalue != null && metavalue.length() > 0 && !metavalue.equalsIgnoreCase("null")) {
			ffmpeg.addArgument("-metadata");
			// Name and value go as one argument, e.g. "title=Holiday".
			String val = metaname+"="+metavalue;
			ffmpeg.addArgument(val);
		}
	}

	public void putMetaParams(FfMpegExecutor ffmpeg, Job j) {
		final OutputMeta meta = j.getOutputSettings().getMeta();
		if (meta.isEnabled()) {
			putMeta(ffmpeg, "title", meta.getTitle());
			putMeta(ffmpeg, "artist", meta.getArtist());
			putMeta(ffmpeg, "copyright", meta.getCopyright());
			putMeta(ffmpeg, "comment", meta.getComment());
		}
	}

	public abstract int getOutputBitratePerSecond(Job j);
	protected abstract int getBitratePerSecond(int width, int height, float fps);
	
	@Override
	public boolean isAudioSupported() {
		return true;
	}

	public abstract void putVideoParams(FfMpegExecutor ffmpeg, Job j);
	public abstract void putAudioParams(FfMpegExecutor ffmpeg, Job j); //if no audio this is a dummy
	
	public abstract IFrameEncoder getFrameEncoder();

	/**
	 * A null encoder also yields false.
	 */
	public boolean isRawVideoOutput() {
		return getFrameEncoder() instanceof FrameEncoderRaw;
	}

	/**
	 * @return true if this codec is for encoding individual frames
	 */
	public boolean isOutputAsIndividualFrames() {
		return false;
	}

	/**
	 * @return true if audio that can't be decoded may be copied to the output
	 */
	public abstract boolean isNonDecodableAudioCopySupported();

}
