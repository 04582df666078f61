/*
 * Plain holder of target encoding settings: container format, then offset and duration as nullable
 * Floats, then optional audio and video stream attributes. Every field stays null until it is set.
 */
package org.op.video.processor.ffmpeg.meta;

public class EncodingAttributes {
	public EncodingAttributes() {
	}
	private String format = null;
	private Float offset = null;
	private Float duration = null;
	private AudioStreamAttributes audioAttributes = null;
	private VideoStreamAttributes videoAttributes = null;
	/**
	 * The getters are package-private, so only code in this package reads the settings; null means
	 * the setting was never given.
	 */
	AudioStreamAttributes getAudioAttributes() {
		return audioAttributes;
	}
	Float getDuration() {
		return duration;
	}
	String getFormat() {
		return format;
	}
	Float getOffset() {
		return offset;
	}
	VideoStreamAttributes getVideoAttributes() {
		return videoAttributes;
	}
	public void setAudioAttributes(AudioStreamAttributes audioAttributes) {
		this.audioAttributes = audioAttributes;
	}
	public void setDuration(Float duration) {
		this.duration = duration;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public void setOffset(Float offset) {
		this.offset = offset;
	}
	public void setVideoAttributes(VideoStreamAttributes videoAttributes) {
		this.videoAttributes = videoAttributes;
	}
	@Override
	public String toString() {
		// Nested attributes print through their own toString, or as null when absent.
		return getClass().getName() + "(format=" + format + ", offset=" + offset + ", duration=" + duration + ", audioAttributes=" + audioAttributes + ", videoAttributes=" + videoAttributes + ")";
	}
	
	
}
