package org.op.video.job.codec;

/**
 * Writes a video as a sequence of PNG files, one per frame.
 */
public class OutputCodecVideoAsFramesPng extends OutputCodecVideoAsFrames{
	public static final String OUT_FORMAT_PNGS = "PNGs";

	@Override
	public String getDisplayName() {
		return OUT_FORMAT_PNGS;
	}

	@Override
	protected OutputCodecPhoto getCodec() {
		// A fresh CodecPng for each call; PNG is lossless, so the quality is only passed on.
		final CodecPng cp = new CodecPng();
		cp.setQuality(getQuality());
		return cp;
	}

}
