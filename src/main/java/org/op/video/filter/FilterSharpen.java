/*
 * Sharpens enabled frames with an unsharp mask, scaling the configured strength toward 1.0 in
 * proportion to how much smaller the frame is than the original.
 */
package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FilterSharpen extends FilterBase {
	private static final String COMPUTINGTIME = JavaApplication.getLabel("ctsharpen");

	public FilterSharpen(JobPart jp) {
		super(jp);
	}

	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}

	private double getScaledStrength(Image2Process img) {
		try {
			// Strength 2.0 on a half-width preview becomes 1.0 + 1.0 × 0.5 = 1.5. Any exception
			// falls back to 1.0, the base the formula scales from.
			return 1.0 + (img.getJobParts().getSharpen().getStrength() - 1.0) * img.getMat().width() / img.getJob().getOriginalSize().width;
		}
		catch (Exception ex) {
			return 1.0;
		}
	}

	@Override
	public void process(Image2Process img) {
		if (!img.getJobParts().getSharpen().isEnabled())
			return;
		if (cvt.isEmpty(img.getMat()))
			return;
		RandomError.exception(0.0);
		img = (Image2Process) RandomError.makeNull(img, 0.0);
		Mat in = img.getMat();
		double str = getScaledStrength(img);
		Mat out = cvt.sharpenUSM(in, str);
		img.setMat(out);
	}
}
