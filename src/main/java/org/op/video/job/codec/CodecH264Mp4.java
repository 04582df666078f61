/*
 * Configures ffmpeg to encode MP4 with libx264 video and AAC audio. The quality value drives three
 * things: the CRF level, the preset, and the HD 30 fps reference bitrate. That bitrate, scaled by
 * the min and max multipliers, sets -minrate and -maxrate. The AAC bitrate comes from the input
 * audio stream, with a fixed fallback when that fails. The public static fields act as settings
 * shared by every instance.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;

public class CodecH264Mp4 extends OutputCodecVideoCompressed {
	/**
	 * Shared by all instances: getDefaultFrameEncoder picks raw frames when this is true and JPEG
	 * frames when it is false.
	 */
	public static boolean ALLOW_RAW_ENCODING = true;

	/**
	 * In x264 a lower CRF means higher quality, and getCrf picks one of these values by quality
	 * band.
	 */
	public static int CRF_LOWEST = 25;
	public static int CRF_LOW = 20;
	public static int CRF_MEDIUM = 15;
	public static int CRF_HIGH = 10;
	public static int CRF_HIGHEST = 5;

	public static final double DEFAULT_FPS = 29.97d;
	public static final int Q_H264_MIN = 400;
	public static final int Q_H264_MAX = 40000;
	private static final double Q_BITRATE_MULTIPLY_MAX_DEF = 1.25d;
	private static final double Q_BITRATE_MULTIPLY_MIN_DEF = 0.6d;

	public static final String PRESET_ENCODE_VERYSLOW = "veryslow";
	public static final String PRESET_ENCODE_SLOWER = "slower";
	public static final String PRESET_ENCODE_SLOW = "slow";
	public static final String PRESET_ENCODE_MEDIUM = "medium";
	public static final String PRESET_ENCODE_FAST = "fast";
	public static final String PRESET_ENCODE_FASTER = "faster";
	public static final String PRESET_ENCODE_VERYFAST = "veryfast";
	public static final String PRESET_ENCODE_SUPERFAST = "superfast";
	public static final String PRESET_ENCODE_ULTRAFAST = "ultrafast";
	/**
	 * Both presets start as medium, so getPreset returns the same value until one of them is
	 * reassigned.
	 */
	public static String PRESET_USE_DEFAULT = PRESET_ENCODE_MEDIUM;
	public static String PRESET_USE_LOWQUAL = PRESET_ENCODE_MEDIUM;

	/**
	 * These multiply the output bitrate to give -minrate and -maxrate. They can be changed through
	 * the setters.
	 */
	private double bitrateMultMin = Q_BITRATE_MULTIPLY_MIN_DEF;
	private double bitrateMultMax = Q_BITRATE_MULTIPLY_MAX_DEF;

	@Override
	public boolean canChooseQuality() {return true;}

	private int getBitRateAac( final AudioStreamInfo inAudio) {
		// Starts at 32 kbit/s per channel, doubles at 16 kHz or more, and doubles again unless the
		// decoder name contains u8 or s8. Stereo 44.1 kHz with a 16-bit decoder gives 256, and
		// mono 8 kHz u8 gives 32.
		int bitrate = 32;
		bitrate *= inAudio.getChannels();
		if(inAudio.getSamplingRate()>=16000) bitrate *=2;
		final String decoder = inAudio.getDecoder().toLowerCase();
		if(!(decoder.contains("u8") || decoder.contains("s8"))) bitrate *=2;
		return bitrate;
	}

	@Override
	protected double getBitrateHd30Fps() {
		// The arithmetic is integer before the cast: the step is 39600 / 100 = 396, so quality 1
		// gives 400 and quality 100 gives 39604.
		return (double) (Q_H264_MIN+ ((this.getQuality()-1)* ((Q_H264_MAX-Q_H264_MIN)/100)));
	}


	private int getCrf() {
		final int q = this.getQuality();
		// Quality 80 and up gives 5, 60 to 79 gives 10, 40 to 59 gives 15, 20 to 39 gives 20, and
		// below 20 gives 25. Each later test overrides the one before.
		int crf = CRF_HIGHEST;
		if(q<80)
			crf = CRF_HIGH;
		if(q<60)
			crf = CRF_MEDIUM;
		if(q<40)
			crf = CRF_LOW;
		if(q<20)
			crf = CRF_LOWEST;
		return crf;
	}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() {
		if(ALLOW_RAW_ENCODING)
			return new FrameEncoderRaw();
		else
			return new FrameEncoderJpeg();
	}

	@Override
	public String getDisplayName() {return "MP4 (H.264)";}

	@Override
	public String getFileExtension() {return "mp4";}

	private String getPreset() {
		String preset = PRESET_USE_DEFAULT;
		final int q = this.getQuality();
		// Quality below 30 switches to the low-quality preset.
		if(q<30)
			preset = PRESET_USE_LOWQUAL;
		return preset;
	}
	protected String getX264Tune() {
		return "film";
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {return true;}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("aac");

		ffmpeg.addArgument("-b:a");
		// -b:a has already been added, so every path must add a value after it. Any failure
		// reading the input audio falls back to 128k.
		try {
			final AudioStreamInfo inAudio = j.getVideoInfo().getAudio();
			final int bitRateAac = this.getBitRateAac( inAudio);
			ffmpeg.addArgument(bitRateAac+"k");
		} catch ( final Exception ex) {
			ffmpeg.addArgument("128k");
		}
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("libx264");
		ffmpeg.addArgument("-tune");
		ffmpeg.addArgument(this.getX264Tune());
		ffmpeg.addArgument("-preset");
		ffmpeg.addArgument(this.getPreset());

		ffmpeg.addArgument("-pix_fmt");
		ffmpeg.addArgument("yuv420p");

		// With the default multipliers, an output bitrate of 5000 gives a maxrate of 6250k and a
		// minrate of 3000k.
		int bitratemax = (int)(this.bitrateMultMax * this.getOutputBitratePerSecond(j));
		int bitratemin = (int)(this.bitrateMultMin * this.getOutputBitratePerSecond(j));
		ffmpeg.addArgument("-crf");
		ffmpeg.addArgument(""+this.getCrf());
		ffmpeg.addArgument("-maxrate");
		ffmpeg.addArgument(bitratemax+"k");
		ffmpeg.addArgument("-minrate");
		ffmpeg.addArgument(bitratemin+"k");
		ffmpeg.addArgument("-bufsize");
		ffmpeg.addArgument("10M");
	}
	/**
	 * These are read only when putVideoParams runs, so set them before that call.
	 */
	public void setBitrateMultMax(double bitrateMultMax) {
		this.bitrateMultMax = bitrateMultMax;
	}
	public void setBitrateMultMin(double bitrateMultMin) {
		this.bitrateMultMin = bitrateMultMin;
	}
}
