/*
 * Filter step that replaces each frame's Mat with a copy resized to the fixed width and height
 * given at construction.
 */
package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Resize mat according to the given width and height
 *
 */
public class FilterResize extends FilterBase {
	private final int width, height;
	public static final String COMPUTINGTIME = JavaApplication.getLabel("ctresize");
	
	public FilterResize(int w, int h, JobPart jp) {
		super(jp);
		this.width = w;
		this.height = h;
	}
	
	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}

	@Override
	public void process(Image2Process img) {
		// randomly generates null object
		RandomError.exception();
		{
			img = (Image2Process) RandomError.makeNull(img);
		}
		
		// A zero or negative width or height disables the filter, leaving the frame as it is.
		if (width <= 0 || height <= 0) {
			return;
		}
		
		Mat in = img.getMat();
		Mat out = cvt.resize(in, new Size(width, height));
		// The resized Mat replaces the frame's own, so later filters see the new size.
		img.setMat(out);
	}

}
