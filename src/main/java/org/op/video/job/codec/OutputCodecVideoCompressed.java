/*
 * Estimates bitrate and output size for compressed video by scaling a subclass's reference bitrate
 * by pixel count and frame rate, capped at 2 Mbit/s. It also holds a frame encoder that can be
 * replaced.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;

abstract public class OutputCodecVideoCompressed extends OutputCodecVideo {
	/**
	 * Starts as getDefaultFrameEncoder; since getFrameEncoder is final, this field is what callers
	 * always receive.
	 */
	protected IFrameEncoder frameEncoder = getDefaultFrameEncoder();

	protected OutputCodecVideoCompressed() {
	}
	
	public void setFrameEncoder(final IFrameEncoder enc) {
		this.frameEncoder = enc;
	}

	protected abstract IFrameEncoder getDefaultFrameEncoder();


	/**
	 * @return reference bitrate for HD resolution at 30 fps
	 */
	protected abstract double getBitrateHd30Fps();
	
	@Override
	protected int getBitratePerSecond(int width, int height, float fps) {
		double resFactor = 1;
		// E.g. 1920x1080 gives 2073600/2073600 = 1.0, and 60 fps gives fpsFactor 2, so the result
		// is twice the reference before the 2,000,000 cap.
		resFactor = (float)height*width / (float)HDRES;
		double fpsFactor = fps / 30.0;
		double bitrateHd30 = getBitrateHd30Fps();
		int bitrate = (int) (resFactor*fpsFactor*bitrateHd30);
		bitrate = Math.min(2000000, bitrate); // don't exceed 2mbit/s
		
		return bitrate;
	}

	@Override
	public int getOutputBitratePerSecond(Job j) {
		final OutputSettings os = j.getOutputSettings();
		float fps = (float)os.getEffectiveOutFps();
		return getBitratePerSecond(os.getOutWidth(), os.getOutHeight(), fps);
	}
	
	@Override
	public long getExpectedOutSize(final OutputSettings os) {
		if (null == os.getJob().getOriginalSize()) {
			return 0;
		}
		final int bitratePerSecond = getOutputBitratePerSecond(os.getJob());
		final Job job = os.getJob();
		double outDuration = job.getDurationMs(true, true);
		outDuration /= 1000;
		// Bits per second times seconds, divided by 8 for bytes: 1,000,000 bps over 10 s gives
		// 1,250,000.
		long size = (long)(bitratePerSecond * outDuration) / 8;
		
		return size;
	}

	@Override
	public final IFrameEncoder getFrameEncoder() {
		return frameEncoder;
	}


}
