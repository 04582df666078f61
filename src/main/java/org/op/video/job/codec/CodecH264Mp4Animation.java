package org.op.video.job.codec;

/**
 * H.264 in MP4 with the x264 tuning for animation (flat areas, sharp edges) instead of film.
 */
public class CodecH264Mp4Animation extends CodecH264Mp4 {

	@Override
	public String getDisplayName() {
		return OUT_FORMAT_MP4_H264_ANIMATION;
	}

	@Override
	protected String getX264Tune() {
		return "animation";
	}
}
