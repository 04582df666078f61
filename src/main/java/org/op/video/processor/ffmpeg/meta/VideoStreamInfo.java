/*
 * Holds the video stream properties of a media file: decoder text, frame size, bit rate and frame
 * rate, with the numbers at -1 until they are set.
 */
package org.op.video.processor.ffmpeg.meta;

import org.opencv.core.Size;

public class VideoStreamInfo {
	
	private String decoder;
	private Size size = null;
	private int bitRate = -1;
	private double frameRate = -1;
	
	public VideoStreamInfo() {
	}
	
	public int getBitRate() {
		return bitRate;
	}
	
	public String getDecoder() {
		return decoder;
	}
	
	/**
	 * Uses the same normalization as the audio decoder: first token, alphanumerics only,
	 * lower-cased; a null decoder gives null.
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
	
	public double getFrameRate() {
		return frameRate;
	}
	
	public Size getSize() {
		return size;
	}
	
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	
	public void setDecoder(String codec) {
		this.decoder = codec;
	}
	
	// keeps the lowest frame rate set
	public void setFrameRate(double frameRate) {
		// The initial -1 admits the first value; for example, 30 then 25 leaves 25, and a later 50
		// is ignored.
		if (this.frameRate < 0 || this.frameRate > frameRate)
			this.frameRate = frameRate;
	}
	
	public void setSize(Size size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return getClass().getName()+" (decoder="+decoder+", size="+size+", bitRate="+bitRate+", frameRate="+frameRate+")";
	}
	
}
