/*
 * Produces AVI files with raw video frames and 32-bit PCM audio, and estimates bitrate and file
 * size from frame dimensions, frame rate and duration instead of a quality setting.
 * getExpectedOutSize starts from the job's original size and fits it into the codec-fixed output
 * size when resizing. getOutputBitratePerSecond uses the output settings' width and height, and it
 * switches to the output fps when any speed change is enabled.
 */
package org.op.video.job.codec;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Size;

public class CodecUncompressedAvi extends OutputCodecVideo {

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	public int getBitratePerSecond(int width, int height, float fps) {
		// For example, 1920x1080 at 30 fps gives 1920*1080*3*30/2 = 93,312,000; the fps factor
		// makes the product a float before the cast back to int.
		return (int) ( width * height * 3 * fps/2);
	}

	@Override
	public String getDisplayName() {
		return OUT_FORMAT_AVI;
	}

	@Override
	public long getExpectedOutSize(OutputSettings os) {
		Job job = os.getJob();

		int width = (int) job.getOriginalSize().width;
		int height = (int) job.getOriginalSize().height;

		if (os.isResize()) {
			Size rs = os.getOutSizeFixedForCodec();
			Size fitsize = CvTools.getInstance(job.getContext()).fitIn(job.getOriginalSize().width, job.getOriginalSize().height, rs.width, rs.height);
			width = (int) fitsize.width;
			height = (int) fitsize.height;
		}
		double outFps = os.getEffectiveOutFps();

		double outDuration = job.getDurationMs(true, true);
		outDuration = outDuration / 1000;

		// Truncates to whole frames, so 10.5 s at 30 fps gives 315 frames.
		int framescount = (int) (outDuration * outFps);

		// The long cast before multiplying keeps the product from overflowing int. For example,
		// 300 frames of 1920x1080 give 1,866,240,000 bytes, 933,120,000 after halving and 911,250
		// after dividing by 1024.
		long bytes = (long) framescount * width * height * 3L;
		bytes = bytes/2;
		return bytes / 1024;

	}

	@Override
	public String getFileExtension() {
		return "avi";
	}

	@Override
	public IFrameEncoder getFrameEncoder() {
		return new FrameEncoderJpeg();
	}

	@Override
	public int getOutputBitratePerSecond(Job j) {
		OutputSettings os = j.getOutputSettings();
		float fps = (float) j.getFps();
		// The source fps is used unless a job-wide or per-section speed change applies, because
		// then the output frame rate differs from the source.
		if(j.getJobParts().getSpeed().isEnabled() || j.getCutSections().isChangeSpeedForAnyEnabledSection()) {
			fps = (float) j.getOutputSettings().getOutFps();
		}

		int bitrate = getBitratePerSecond(os.getOutWidth(), os.getOutHeight(), fps);

		return bitrate;
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {
		return true;
	}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:a");
		ffmpeg.addArgument("pcm_s32le");
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("rawvideo");
	}

}
