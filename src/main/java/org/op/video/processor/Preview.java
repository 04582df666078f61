/*
 * Shrinks a frame to fit within fitW by fitH, applies the filters of the enabled cut section that
 * contains the frame or else the job's own filters, and returns the filtered small copy.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.video.filter.FilterBase;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class Preview {

	public Mat getPreview(Job j, Image2Process i2p, int fitW, int fitH) {
		Mat orig = i2p.getMat();
		try {

			// ****************resize ********************
			final CvTools cvt = CvTools.getInstance(j.getContext());
			Size smallSize=cvt.fitIn(orig.width(), orig.height(), fitW, fitH);
			Mat origSmall = cvt.resize(orig, smallSize);

			
			// ****************filter********************
			List<FilterBase> filters = new ArrayList<FilterBase>();
			CutSection relevantCutSect = j.getCutSections().getEnabledCutSectionAtFrameIndex(i2p.getFrameIndex());
			if(relevantCutSect==null)
				filters=j.getFilters(true);
			else
				filters=relevantCutSect.getMergedJobParts().getFilters(true, null);
			
			Image2Process i2p2=new ImageReader().createI2p(j, origSmall);
			// The cut section found above is attached explicitly, so the filters see the same
			// section that chose them; it is null when no section matched.
			i2p2.setCutSection(relevantCutSect);
			ImageFilterer ifilt = new ImageFilterer(j.getContext(), filters);
			ifilt.filter(i2p2);
			return i2p2.getMat();
			
		} catch (Exception e) {
			j.getContext().log(e);
		}

		// On any failure the unscaled, unfiltered original Mat is returned, so callers always get
		// an image.
		return orig;
	}

}
