/*
 * Gathers a media file's container format, duration, and audio and video stream info. It supplies
 * MetaInfo with short descriptions: upper-case codec names for audio and video, and a 'time, fps,
 * kbps' summary.
 */
package org.op.video.processor.ffmpeg.meta;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.meta.MetaInfo;

public class VideoInfo extends MetaInfo {

	private String format = null;
	private long duration = -1;
	private AudioStreamInfo audio = null;
	private VideoStreamInfo video = null;

	public VideoInfo(IContext context) {
		super(context);
	}
	
	public VideoInfo(Job job) {
		super(job);
	}
	
	public AudioStreamInfo getAudio() {
		return audio;
	}

	@Override
	protected String getAudioMeta() {
		try {
			// Any failure, such as missing audio info or a null decoder, gives an empty string
			// instead.
			return getAudio().getDecoderFormat().toUpperCase();
		} catch (Exception ex) {}
		return "";
	}

	public long getDuration() {
		return duration;
	}
	
	public String getFormat() {
		return format;
	}

	@Override
	public String getMetaString() {

		String s = "";
		
		// The cast binds before the division, so a duration of 125000 becomes 125 seconds; video
		// info must be set, or this method throws.
		s += new StringTools(getContext()).getSecToTimeString((int)duration/1000)+", ";
		s += new StringTools(getContext()).toString(getVideo().getFrameRate(), 0)+"fps, ";
		s += getVideo().getBitRate()+"kbps";		
		return s;
	}

	public VideoStreamInfo getVideo() {
		return video;
	}

	@Override
	protected String getVideoMeta() {
		try {
			// Falls back to an empty string in the same way as getAudioMeta.
			return getVideo().getDecoderFormat().toUpperCase();
		} catch (Exception ex) {}
		return "";
	}

	public void setAudio(AudioStreamInfo audio) {
		this.audio = audio;
		
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	
	
	public void setVideo(VideoStreamInfo video) {
		this.video = video;
	}

	@Override
	public String toString() {
		return getClass().getName()+" (format="+format+", duration="+duration+", video="+video+", audio="+audio+")";
	}
	
	

	

	
	
}
