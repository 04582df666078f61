/*
 * Brings an image back to the size stored under the "cropsize" meta key, keeping it centred. A
 * larger target pads each side with black, and a smaller one cuts out a centred region. The filter
 * can be limited to jobs with fisheye enabled.
 */
package org.op.video.filter;

import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * Crops or pads the image back to the size stored in the "cropsize" meta entry.
 */
public class FilterBorderCrop extends FilterBase {

    boolean onlyRunForFisheye = false;

    public FilterBorderCrop(JobPart jp, boolean onlyRunForFisheye) {
        super(jp);
        this.onlyRunForFisheye = onlyRunForFisheye;
    }

	@Override
	public String getComputingTimeProcess() {
		return "";
	}

    @Override
    public void process(Image2Process img) {
        if (cvt.isEmpty(img.getMat())) {
            return;
        }
        if (onlyRunForFisheye && !img.getJobParts().getFisheye().isEnabled()) {
            return;
        }

        Size targetSize = (Size) img.getMeta().get("cropsize");
        Mat in = img.getMat();

        // When no size is recorded, or the size already matches, both the image and the meta entry
        // stay untouched.
        if (targetSize == null || (targetSize.width == in.width() && targetSize.height == in.height())) {
            return;
        }

        // the size(s) needs to be reset now.
        img.getMeta().put("cropsize", new Size(in.width(), in.height()));

        // Each border is half the size difference, truncated. For example, a 1920x1080 target with
        // a 1800x1000 input gives xBorder 60 and yBorder 40.
        int xBorder = (int) ((targetSize.width - in.width()) / 2.0);
        int yBorder = (int) ((targetSize.height - in.height()) / 2.0);
        // When one axis grows and the other shrinks, the shrinking axis is set to zero so
        // copyMakeBorder gets no negative border.
        if (xBorder > 0 && yBorder < 0) {
            yBorder = 0;
        }

        if (yBorder > 0 && xBorder < 0) {
            xBorder = 0;
        }

        Mat out = null;
        // When cropping, the negated borders give the ROI origin. A 2000x1200 input with a
        // 1920x1080 target gives borders -40 and -60, so the ROI is (40, 60, 1920, 1080).
        if (targetSize.width > in.width() || targetSize.height > in.height()) {
            //create border
            out = cvt.createMat((int) targetSize.width, (int) targetSize.height, in.type());
            Core.copyMakeBorder(in, out, yBorder, yBorder, xBorder, xBorder, Core.BORDER_CONSTANT, new Scalar(0));
        } else {
            //limit possible borders
            Rect roi = new Rect(-xBorder, -yBorder, (int) targetSize.width, (int) targetSize.height);
            cvt.release(out);
            out = in.submat(roi);
        }

        img.setMat(out);
    }

}
