/*
 * Configures ffmpeg to write animated PNG from PNG-encoded frames, with no audio and with
 * transparency and looping allowed. putVideoParams turns the loop settings into a -plays count and
 * the optional final delay into -final_delay, then forces the apng format.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecApng extends OutputCodecVideoCompressed {
	@Override
	public boolean canAddDelay() {return true;}
	@Override
	public boolean canChooseQuality() {return false;}
	@Override
	public boolean canLoop() {return true;}
	@Override
	public boolean canProcessExternally() {return false;}

	@Override
	protected double getBitrateHd30Fps() {return 777600d;}

	@Override
	protected IFrameEncoder getDefaultFrameEncoder() { return new FrameEncoderPng(); }

	@Override
	public String getDisplayName() {return "APNG";}

	@Override
	public String getFileExtension() {return "png";}

	@Override
	public boolean isAudioSupported() {return false;}

	@Override
	public boolean isNonDecodableAudioCopySupported() {return false;}
	@Override
	public boolean isSizeFixRequired() {return false;}
	@Override
	public boolean isSupportEndlessLoop() {return true;}
	@Override
	public boolean isSupportTransparency() {return true;}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg,Job j) {
		// Nothing to do here
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg,Job j) {
		final OutputSettings os = j.getOutputSettings();
		// Looping forever gives 0, looping off gives 1, and otherwise the stored count is used as
		// it is.
		int loopcnt = os.getLoopCount();
		if(os.isLoop() && os.isLoopForever())
			loopcnt = 0;
		else
		if(!os.isLoop())
			loopcnt = 1;
		// When looping is on but not forever and the stored count is negative, -plays is left out
		// entirely.
		if(loopcnt>=0) {
			ffmpeg.addArgument("-plays");
			ffmpeg.addArgument(""+loopcnt);
		}
		// The delay is kept as seconds in a double, so no delay is written as 0.0 and a 1.5 second
		// delay as 1.5.
		double finalDelay = 0;
		if(os.isFinalDelay())
			finalDelay = os.getFinalDelaySec();
		ffmpeg.addArgument("-final_delay");
		ffmpeg.addArgument(""+ finalDelay);
		ffmpeg.addArgument("-f");
		ffmpeg.addArgument("apng");
	}
}
