/*
 * Holds the audio stream properties of a media file. setDecoder also asks the context's JobFactory
 * whether the derived decoder format can be decoded, and keeps the answer for isDecodable. The
 * numeric fields stay at -1 until they are set.
 */
package org.op.video.processor.ffmpeg.meta;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.JobFactory;

public class AudioStreamInfo extends ContextOwner {
	
	private String decoder;
	private int samplingRate = -1;
	/**
	 * If channels is never set, getChannels reports the default -1 as 1, because it returns the
	 * absolute value.
	 */
	private int channels = -1;
	private int bitRate = -1;

	private boolean isDecodable = true;
	
	
	public AudioStreamInfo(IContext ctx) {
		super(ctx);
	}
	
	public int getBitRate() {
		return bitRate;
	}
	
	public int getChannels() {
		return Math.abs(channels);
	}
	
	
	public String getDecoder() {
		return decoder;
	}
	
	
	/**
	 * Takes the first space-separated token, strips every non-alphanumeric character and
	 * lower-cases it, so 'pcm_s16le (fmt)' gives 'pcms16le'; a null decoder yields null.
	 */
	public String getDecoderFormat() {
		try {
			String dec = decoder.split(" ")[0];
			dec = dec.replaceAll("[^A-Za-z0-9]", "");
			dec = dec.toLowerCase();
			return dec;
		} catch (Exception ex) {
			return null;
		}
	}

	public int getSamplingRate() {
		return samplingRate;
	}
	
	public boolean isDecodable() {
		return isDecodable;
	}
	
	
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}
	
	
	public void setChannels(int channels) {
		this.channels = channels;
	}
	
	
	public void setDecoder(String format) {
		this.decoder = format;
		try {
			format = String.valueOf(format);
			String decFmt = getDecoderFormat();
			isDecodable = JobFactory.getInstance(getContext()).isDecodable(decFmt);
		} catch (Exception ex) {
			// keep the previous decodability on failure
		}
	}
	
	
	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}
	
	
	
	@Override
	public String toString() {
		return getClass().getName()+" (decoder="+decoder+", samplingRate="+samplingRate+", channels="+channels+", bitRate="+bitRate+")";
	}

	
}
