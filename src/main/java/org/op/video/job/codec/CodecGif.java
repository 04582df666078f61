/*
 * Configures ffmpeg for GIF output from JPEG-encoded frames, with no audio and no metadata.
 * putVideoParams maps the loop and final-delay settings onto ffmpeg's -loop and -final_delay
 * arguments.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecGif extends OutputCodecVideoCompressed {
	public static final double DEFAULT_FPS = 10;

	@Override
	public boolean canAddDelay() {return true;}
	@Override
	public boolean canChooseQuality() {return false;}
	@Override
	public boolean canLoop() {return true;}
	@Override
	public boolean canProcessExternally() {return false;}

	@Override
	protected double getBitrateHd30Fps() {return 248832d;}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() { return new FrameEncoderJpeg(); }

	@Override
	public String getDisplayName() {return "GIF";}

	@Override
	public String getFileExtension() {return "gif";}

	/**
	 * Returns an empty list, so no metadata names are offered for GIF.
	 */
	@Override
	protected String[] getSupportedMeta() { return new String[0]; }

	@Override
	public boolean isAudioSupported() {return false;}

	@Override
	public boolean isNonDecodableAudioCopySupported() {return false;}
	@Override
	public boolean isSizeFixRequired() {return false;}
	@Override
	public boolean isSupportEndlessLoop() {return true;}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg,Job j) {
		// Nothing to do here
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg,Job j) {
		final OutputSettings os = j.getOutputSettings();
		// When looping is off, ffmpeg is told not to loop (-1).
		int loopcnt = os.getLoopCount();
		// final delay in hundredths of a second
		int finalDelay = 0;
		if(os.isFinalDelay())
			finalDelay = (int)(100d*os.getFinalDelaySec());
		// counts of two or more are passed to ffmpeg reduced by one
		if(loopcnt>=2)
			loopcnt--;
		// These checks come after the decrement so that the forever and off cases replace whatever
		// count was computed above.
		if(os.isLoop() && os.isLoopForever())
			loopcnt= 0;
		if(!os.isLoop())
			loopcnt= -1;

		ffmpeg.addArgument("-loop");
		ffmpeg.addArgument(""+loopcnt);

		ffmpeg.addArgument("-final_delay");
		ffmpeg.addArgument(""+finalDelay);
	}
}
