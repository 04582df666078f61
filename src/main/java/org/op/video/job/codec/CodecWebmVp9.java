package org.op.video.job.codec;

import org.op.tools.os.OsTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecWebmVp9 extends CodecWebm {


	@Override
	public String getDisplayName() {
		return OUT_FORMAT_WEBM_VP9;
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {

		int bitrate = getOutputBitratePerSecond(j);

		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("libvpx-vp9");

	
		// At quality 100, lossless mode replaces the target bitrate, so the bitrate computed above
		// goes unused, and so does -bufsize, which libvpx-vp9 refuses without a bitrate.
		if(getQuality()==100) {
			ffmpeg.addArgument("-lossless");
			ffmpeg.addArgument("1");
		}else {
			ffmpeg.addArgument("-b:v");
			ffmpeg.addArgument(bitrate + "k");
			ffmpeg.addArgument("-bufsize");
			ffmpeg.addArgument("10M");
		}
		// Uses two threads, and only on machines reporting four or more processors.
		if (new OsTools(j.getContext()).getProcessors() >= 4) {
			ffmpeg.addArgument("-threads");
			ffmpeg.addArgument("2");

		}
	}

}
