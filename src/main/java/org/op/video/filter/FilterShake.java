/*
 * Stabilises a frame by warping it with the inv() of its tracked transform, limited by the job
 * part's sensitivity, then crops away the black border the warp leaves. Transforms and per-frame
 * crop rectangles are computed for the whole job when the job or its shake part changes. process()
 * only looks them up by frame index and scales them to the frame's width relative to the job's
 * original size.
 */
package org.op.video.filter;

import java.awt.Rectangle;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterShake extends FilterTrans2D {

	private static final String COMPUTINGTIME = JavaApplication.getLabel("ctshake");

	/**
	 * Per-frame limited transforms and matching crop rectangles, indexed by frame; smallestRect is
	 * the intersection of all frames' rectangles.
	 */
	private Trans2D[] transArr = null;
	private Rectangle[] rectArr = null;
	private Rectangle smallestRect = null;
	private final boolean resizeToOriginalSize;
	private int smoothZoomRad = 0;
	private Job job = null;
	JobPartShake currentJps = null;

	public FilterShake(boolean resizeToOriginalSize, JobPart jp) {
		super(jp);
		this.resizeToOriginalSize = resizeToOriginalSize;
	}

	private void calc() {

		List<Trans2D> t2dlist = currentJps.getTransList();

		transArr = null;
		if (t2dlist != null) {

			smoothZoomRad = currentJps.getZoomSmoothRadius();

			double maxTransFactor = currentJps.getSensitivity();

			// Rotation limit is 0.4 times the sensitivity; x and y limits are sensitivity times
			// original width and height.
			double maxRot = maxTransFactor * 0.4d;

			transArr = t2dlist.toArray(new Trans2D[t2dlist.size()]);

			Trans2D maxtrans = new Trans2D(getContext(), maxTransFactor * job.getOriginalSize().width, maxTransFactor * job.getOriginalSize().height, maxRot);

			for (int i = 0; i < transArr.length; i++) {
				final Trans2D t = transArr[i].inv();

				// limit
				transArr[i] = new Trans2D(getContext(), t, maxtrans);

			}

		}

		calcBorders();
	}

	private void calcBorders() {
		final Rectangle r = calcBorders(job.getOriginalSize().width, job.getOriginalSize().height, false);
		smallestRect = r;
	}

	private Rectangle calcBorders(double imgW, double imgH, boolean inActiveCutSectionsOnly) {

		Rectangle smallR = new Rectangle((int) imgW, (int) imgH);

		if (transArr == null) return smallR;

		// rectArr is rebuilt on every call, including from getSmallestRectInCutsections; the
		// per-frame rectangles do not depend on the flag.
		rectArr = new Rectangle[transArr.length];

		if (rectArr.length < 1) return smallR;

		for (int i = 0; i < transArr.length; i++) {
			final Trans2D t2d = transArr[i];
			final Rectangle r = calcRect(imgW, imgH, t2d, true);
			if (inActiveCutSectionsOnly == false) {
				smallR = smallR.intersection(r);
			} else {
				if (job.getCutSections().isFrameInActiveCutSection(i)) smallR = smallR.intersection(r);
			}
			rectArr[i] = r;
		}

		Rectangle smallest = (Rectangle) rectArr[0].clone();

		Rectangle[] smallestInRadius = new Rectangle[rectArr.length];

		// First pass: each frame's rectangle is intersected with its neighbours within
		// smoothZoomRad, so it fits every frame nearby.
		for (int i = 0; i < rectArr.length; i++) {

			smallest = smallest.intersection(rectArr[i]);

			Rectangle intersect = rectArr[i];

			for (int r = i - smoothZoomRad; r <= i + smoothZoomRad; r++) {

				if (r >= 0 && r < rectArr.length) {

					intersect = intersect.intersection(rectArr[r]);

				}

			}

			smallestInRadius[i] = intersect;
		}

		smallest = fixAspectRatio(imgW, imgH, smallest);

		// Second pass averages those intersections over the same window; windows clipped at the
		// ends divide by fewer frames, e.g. radius 1 at frame 0 averages frames 0 and 1. Integer
		// division truncates.
		for (int i = 0; i < smallestInRadius.length; i++) {
			int x = 0;
			int y = 0;
			int w = 0;
			int h = 0;
			int count = 0;

			Rectangle avg = null;

			for (int r = i - smoothZoomRad; r <= i + smoothZoomRad; r++) {

				if (r >= 0 && r < smallestInRadius.length) {

					x += smallestInRadius[r].x;
					y += smallestInRadius[r].y;
					w += smallestInRadius[r].width;
					h += smallestInRadius[r].height;

					count++;
				}

			}

			x = x / count;
			y = y / count;
			w = w / count;
			h = h / count;

			avg = new Rectangle(x, y, w, h);

			rectArr[i] = fixAspectRatio(imgW, imgH, avg);

		}

		// Returns the plain intersection, not the smoothed rectangles.
		return smallR;
	}

	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}

	public Rectangle getSmallestRect() {
		return smallestRect;
	}

	public Rectangle getSmallestRectInCutsections() {
		return calcBorders(job.getOriginalSize().width, job.getOriginalSize().height, true);
	}

	@SuppressWarnings("unused")
	private void paintDebugImage(int index, Mat mat, Trans2D t2d) {
		Imgproc.putText(mat, t2d.toString(), new Point(20, 20), Core.FONT_HERSHEY_PLAIN, 1, new Scalar(0, 0, 0));

		cvt.imwrite("E:/Data/temp/_shake/img_" + new StringTools(getContext()).toString(index, 4) + "a.jpg", mat);
	}

	@Override
	public void process(Image2Process img) {
		if (img.getJob() != job) setJob(img.getJob());

		if (!img.getJobParts().getShake().isEnabled() || cvt.isEmpty(img.getMat())) return;

		setJobPart(img.getJobParts().getShake());

		final Size ins = img.getMat().size();

		final int frameIndex = img.getFrameIndex();

		// Frames outside the computed range pass through apart from the final size check.
		if (transArr != null) if (frameIndex >= 0 && frameIndex < transArr.length) {

			// Rectangles and shifts are in original-size pixels; a 960-wide frame of a 1920 job
			// gives scale 0.5. Rotation is not scaled.
			double scale = img.getMat().width() / img.getJob().getOriginalSize().width;

			// work on a copy so the cached rectangle is not rescaled on every call
			Rectangle rect = new Rectangle(rectArr[frameIndex]);

			// Without adaptive crop every frame uses the one rectangle that fits all frames.
			if (!img.getJobParts().getShake().isAdaptiveCrop()) rect = new Rectangle(smallestRect);

			rect.x = (int) (rect.x * scale);
			rect.y = (int) (rect.y * scale);
			rect.width = (int) (rect.width * scale);
			rect.height = (int) (rect.height * scale);

			final Mat inM = img.getMat();

			Mat outM2 = cvt.createMat();

			Trans2D t2d = transArr[frameIndex];

			Trans2D t2dScaled = new Trans2D(getContext(), t2d.getX() * scale, t2d.getY() * scale, t2d.getA());

			Mat tM1 = t2dScaled.getMat();

			try {

				Imgproc.warpAffine(inM, outM2, tM1, inM.size(), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));

			} catch (Exception ex) {
				log(ex);
				// If the warp fails, an unwarped copy is cropped instead.
				outM2 = cvt.clone(inM);
			}

			if (rect != null) {
				// Cropping happens only when the rectangle is strictly smaller in both directions.
				if (rect.width < inM.width() && rect.height < inM.height()) {

					try {

						outM2 = outM2.submat(rect.y, rect.y + rect.height, rect.x, rect.x + rect.width);

						if (resizeToOriginalSize) {
							Mat resize = cvt.resize(outM2, inM.size());
							cvt.release(outM2);
							outM2 = resize;
						}

					} catch (Exception ex) { // out of bounds error
						ex.printStackTrace();
					}
				}
			}

			cvt.release(tM1);

			img.setMat(outM2);

		}

		// Forces the input size even when resizeToOriginalSize is false.
		final Size outs = img.getMat().size();

		if (ins.width != outs.width || ins.height != outs.height) {
			Mat m = cvt.resize(img.getMat(), ins);
			img.setMat(m);
		}

	}

	public void setJob(Job j) {
		this.job = j;
		setJobPart(job.getJobParts().getShake());
	}

	/**
	 * Recomputes only when a different JobPartShake instance arrives, compared by reference;
	 * synchronized so concurrent callers don't run calc together.
	 */
	public synchronized void setJobPart(JobPartShake jps) {
		if (jps != currentJps) {
			currentJps = jps;
			calc();
		}
	}
}
