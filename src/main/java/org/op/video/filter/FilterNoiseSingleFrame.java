package org.op.video.filter;

import org.op.tools.general.RandomError;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

/**
 * Filter application point
 * 
 */
public class FilterNoiseSingleFrame extends FilterBase {

	public FilterNoiseSingleFrame(JobPart jp) {
		super(jp);
	}

	/**
	 * create the cpu noise filter with the strength of the job part
	 * 
	 * @param jpn
	 * @return
	 */
	private FilterDenoise createDenoiser(JobPartNoise jpn) {
		double strength = jpn.getStrength();
		return new FilterDenoiseSingleCpu(getContext(), strength);
	}

	@Override
	public String getComputingTimeProcess() {
		return FilterDenoise.COMPUTINGTIME;
	}

	@Override
	public void process(Image2Process img) {
		JobPartNoise jpn = img.getJobParts().getNoise();

		// Nothing to do when noise is disabled or the image has no data.
		if (!jpn.isEnabled() || cvt.isEmpty(img.getMat())) {
			return;
		}
		// randomly generates null object
		RandomError.exception();
		{
			img = (Image2Process) RandomError.makeNull(img);
		}
		// A new CPU denoiser is built on each call with this frame's strength, so no denoiser
		// state is shared between frames.
		createDenoiser(jpn).denoise(img);
	}
}
