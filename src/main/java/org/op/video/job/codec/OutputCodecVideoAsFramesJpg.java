/*
 * Exports video frames as JPG files. Each call builds a new JPG codec with EXIF copying off and
 * this codec's quality.
 */
package org.op.video.job.codec;

public class OutputCodecVideoAsFramesJpg extends OutputCodecVideoAsFrames{
	public static final String OUT_FORMAT_JPGS = "JPGs";

	@Override
	public String getDisplayName() {
		return OUT_FORMAT_JPGS;
	}

	@Override
	protected OutputCodecPhoto getCodec() {
		final CodecJpg cj = new CodecJpg();
		cj.setCopyExif(false);
		cj.setQuality(getQuality());
		return cj;
	}

}
