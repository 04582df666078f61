/*
 * Stabilizes the frames of a job by warping each one with a per-frame correction from the shake
 * job part, then cropping it to a rectangle that hides the black borders left by the warp.
 * setJobPart triggers calc, which inverts the stored transforms, limits them with a
 * sensitivity-based maximum, and has calcBorders derive crop rectangles smoothed over a zoom
 * radius. process warps and crops each frame. Outside preview and in two-pass mode, it also keeps
 * output mats in a shared map so the next frame can be registered against its predecessor and
 * given an extra rigid correction. The result is resized back to the input size whenever its size
 * changed.
 */
package org.op.video.filter;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.video.analyzer.ImageRegistration;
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

public class FilterShake2Pass extends FilterTrans2D {
	/**
	 * Total milliseconds getMat polls, in 10 ms steps, for a previous frame's mat before giving
	 * up.
	 */
	private final static int MAX_WAIT_FOR_PROCESSED_MAT = 5000;
	private final static String COMPUTINGTIME = JavaApplication.getLabel("ctshake");
	/**
	 * Pixels trimmed from each side after the rigid correction, so a frame needs at least 21 rows
	 * and 21 columns to be trimmed.
	 */
	private final static int MAX_CROP_IN_RIDIG_TRANSFORM = 10;
	/**
	 * Once this many mats are held, saving is switched off for good and every held mat is
	 * released.
	 */
	private final static int MAX_MATS_TO_SAVE = 25;
	private Trans2D[] transArr = null;
	private Rectangle[] rectArr = null;
	private Rectangle smallestRect = null;
	private final boolean forPreview;
	private int smoothZoomRad = 0;
	private Job job = null;
	/**
	 * Filled by saveMat and emptied entry by entry by getMat, which removes the mat it returns.
	 */
	private final ConcurrentHashMap<Integer, Mat> previousMats = new ConcurrentHashMap<>();
	JobPartShake currentJps = null;
	/**
	 * Each frame index that reached process with shake enabled and a non-empty mat; getMat returns
	 * null at once for any other index instead of waiting.
	 */
	private final List<Integer> receivedFrameIndices = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set when the save limit is hit; after that saveMat and getMat do nothing.
	 */
	private boolean looksLikeSavedMatsNotUsed = false;
	private final boolean isTwoPass;

	public FilterShake2Pass(boolean forPreview, boolean isTwoPass, JobPart jp) {
		super(jp);
		this.forPreview = forPreview;
		this.isTwoPass = isTwoPass;
	}

	/**
	 * Rebuilds transArr from the job part: each transform is inverted and then combined by the
	 * Trans2D constructor with a limit transform. For sensitivity 0.1 and a 1920x1080 original,
	 * the limit is (192, 108) with rotation 0.04.
	 */
	private void calc() {
		List<Trans2D> t2dlist = currentJps.getTransList();
		// Cleared first so a job part without a transform list leaves no stale transforms, and
		// calcBorders then yields the full image rectangle.
		transArr = null;
		if (t2dlist != null) {
			smoothZoomRad = currentJps.getZoomSmoothRadius();
			double maxTransFactor = currentJps.getSensitivity();
			double maxRot = maxTransFactor * 0.4;
			transArr = t2dlist.toArray(new Trans2D[t2dlist.size()]);
			Trans2D maxtrans = new Trans2D(getContext(), maxTransFactor * job.getOriginalSize().width,
					maxTransFactor * job.getOriginalSize().height, maxRot);
			for (int i = 0; i < transArr.length; i++) {
				Trans2D t2d = transArr[i].inv();
				transArr[i] = new Trans2D(getContext(), t2d, maxtrans);
			}
		}
		calcBorders();
	}

	/**
	 * Calculates zoomFactor and corresponding rectangles for all frames used to
	 * be able to fill black borders during processing all frames.
	 */
	private void calcBorders() {
		Rectangle r = calcBorders(job.getOriginalSize().width, job.getOriginalSize().height, false);
		smallestRect = r;
	}

	/**
	 * Returns the intersection of every frame's calcRect rectangle, or only of frames in active
	 * cut sections, and as a side effect rewrites rectArr with smoothed rectangles. Smoothing
	 * first intersects each rectangle with its neighbours within smoothZoomRad, then averages
	 * those results over the same window; with radius 1, frame 5 averages entries 4 to 6, while
	 * frame 0 averages only entries 0 and 1.
	 */
	private Rectangle calcBorders(double imgW, double imgH, boolean inActiveCutSectionsOnly) {
		Rectangle smallR = new Rectangle((int) imgW, (int) imgH);
		if (transArr == null)
			return smallR;
		rectArr = new Rectangle[transArr.length];
		// An empty transform list returns the full rectangle and leaves rectArr empty.
		if (rectArr.length < 1)
			return smallR;
		// calculate biggest rectangle for each single transformation
		for (int i = 0; i < transArr.length; i++) {
			Trans2D t2d = transArr[i];
			Rectangle r = calcRect(imgW, imgH, t2d, true);
			if (!inActiveCutSectionsOnly)
				smallR = smallR.intersection(r);
			else {
				if (job.getCutSections().isFrameInActiveCutSection(i))
					smallR = smallR.intersection(r);
			}
			rectArr[i] = r;
		}

		Rectangle smallest = (Rectangle) rectArr[0].clone();
		Rectangle[] smallestInRadius = new Rectangle[rectArr.length];
		for (int i = 0; i < rectArr.length; i++) {
			smallest = smallest.intersection(rectArr[i]);

			// calculate smallest rectangle within given zoom smooth radius.
			Rectangle intersect = rectArr[i];
			for (int r = i - smoothZoomRad; r <= i + smoothZoomRad; r++) {
				if ((r >= 0) && (r < rectArr.length)) {
					intersect = intersect.intersection(rectArr[r]);
				}
			}
			smallestInRadius[i] = intersect;
		}
		// substitute rectangle by average of smallest rectangles within given
		// zoom smoothing radius.
		smallest = fixAspectRatio(imgW, imgH, smallest);
		for (int i = 0; i < smallestInRadius.length; i++) {
			int x = 0;
			int y = 0;
			int w = 0;
			int h = 0;
			int count = 0;
			for (int r = i - smoothZoomRad; r <= i + smoothZoomRad; r++) {
				if ((r >= 0) && (r < smallestInRadius.length)) {
					x += smallestInRadius[r].x;
					y += smallestInRadius[r].y;
					w += smallestInRadius[r].width;
					h += smallestInRadius[r].height;
					count++;
				}
			}
			// Integer division truncates; count is never zero because r equals i on one pass of
			// the loop.
			x /= count;
			y /= count;
			w /= count;
			h /= count;
			rectArr[i] = fixAspectRatio(imgW, imgH, new Rectangle(x, y, w, h));
		}

		return smallR;
	}

	/**
	 * Registers the grayscale current frame against the previous frame's saved mat, then warps
	 * curMat in place with the found transform, replicating edge pixels.
	 */
	private Mat estimateRigid(Image2Process img, int frameIndex, Mat curMat, Trans2D fromAnalysis) {
		Mat prevMat = getMat(frameIndex - 1);
		// Saved mats can differ in size from the current frame because each frame is cropped with
		// its own rectangle. The previous mat is padded with black on the right or bottom, or
		// cropped, to match; for example, a 1900-wide previous frame against a 1910-wide current
		// frame gains 10 columns.
		if ((prevMat.width() != curMat.width()) || (prevMat.height() != curMat.height())) {
			int diffw = curMat.width() - prevMat.width();
			if (diffw > 0) {
				Core.copyMakeBorder(prevMat, prevMat, 0, 0, 0, diffw, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
			}
			else if (diffw < 0) {
				Mat cropped = prevMat.submat(0, prevMat.rows(), 0, prevMat.cols() + diffw);
				cvt.release(prevMat);
				prevMat = cropped;
			}
			
			int diffh = curMat.height() - prevMat.height();
			if (diffh > 0) {
				Core.copyMakeBorder(prevMat, prevMat, 0, diffh, 0, 0, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
			}
			else if (diffh < 0) {
				Mat cropped = prevMat.submat(0, prevMat.rows() + diffh, 0, prevMat.cols());
				cvt.release(prevMat);
				prevMat = cropped;
			}
		}

		Mat prevgray = cvt.convertColorMode(prevMat, Imgproc.COLOR_BGR2GRAY);
		Mat curgray = cvt.convertColorMode(curMat, Imgproc.COLOR_BGR2GRAY);
		ImageRegistration ir = new ImageRegistration(getContext());
		Trans2D t2d = ir.imageRegistration(getContext(), new Trans2D(getContext(), 0.0, 0.0, 0.0), curgray, prevgray, frameIndex);
		// getMat removed prevMat from the map, so it is released here.
		cvt.release(prevMat);
		cvt.release(prevgray);
		cvt.release(curgray);
		System.out.println("rigid: " + t2d);
		Mat t2dMat = t2d.getMat();
		Imgproc.warpAffine(curMat, curMat, t2dMat, curMat.size(), Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE,
				new Scalar(0, 0, 0));
		cvt.release(t2dMat);
		return curMat;
	}

	@Override
	protected void finalize() throws Throwable {
		releaseSavedMats();
	}

	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}

	/**
	 * Returns and removes the saved mat of a frame, waiting until saveMat has stored it. Returns
	 * null in preview, single pass or disabled-saving mode, for an index never received, or after
	 * the wait runs out.
	 */
	private Mat getMat(int frameIndex) {
		if ((forPreview) || (looksLikeSavedMatsNotUsed) || (!isTwoPass))
			return null;
		if (!receivedFrameIndices.contains(frameIndex)) {
			System.out.println("not received, exiting");
			return null;
		}
		// wait for mat:
		int interval = 10;
		long sleep = MAX_WAIT_FOR_PROCESSED_MAT;
		while ((!previousMats.containsKey(frameIndex)) && (sleep > 0)) {
			sleep -= interval;
			getContext().getTools().threadTools.sleep(interval);
		}
		if (sleep <= 0)
			return null;
		return previousMats.remove(frameIndex);
	}

	/**
	 * Current width over original width; a 480-wide preview of a 1920 original gives 0.25.
	 */
	private double getScale(Image2Process img) {
		return ((double) img.getMat().width()) / img.getJob().getOriginalSize().width;
	}
	
	public Rectangle getSmallestRect() {
		return smallestRect;
	}
	
	/**
	 * Unlike calcBorders(), this leaves smallestRect unchanged but still rewrites rectArr.
	 */
	public Rectangle getSmallestRectInCutsections() {
		return calcBorders(job.getOriginalSize().width, job.getOriginalSize().height, true);
	}

	/**
	 * 
	 * @param img
	 * @return shake_transformation(scaled) if fast preview is enabled the
	 *         translation is scaled by img image size
	 */
	private Trans2D getT2dScaled(Image2Process img) {
		// Only the translation is scaled; the angle is resolution independent.
		Trans2D t2d = transArr[img.getFrameIndex()];
		return new Trans2D(getContext(), t2d.getX() * getScale(img), t2d.getY() * getScale(img), t2d.getA());
	}

	private void paintDebugImage(int index, Mat mat, Trans2D t2d) {
		Imgproc.putText(mat, t2d.toString(), new Point(20, 20), Core.FONT_HERSHEY_PLAIN, 1.0, new Scalar(0, 0, 0));
		cvt.imwrite("E:/Data/temp/_shake/img_" + new StringTools(getContext()).toString(index, 4) + "a.jpg", mat);
	}

	@Override
	public void process(Image2Process img) {
		// A new job resets the job part, which recomputes the transforms and rectangles before
		// this frame is used.
		if (img.getJob() != job) {
			setJob(img.getJob());
		}
		if (!img.getJobParts().getShake().isEnabled())
			return;
		if (cvt.isEmpty(img.getMat()))
			return;
		// Recorded before the range check below, so getMat will wait for this index even if the
		// frame is later left untransformed.
		receivedFrameIndices.add(img.getFrameIndex());
		setJobPart(img.getJobParts().getShake());
		Size ins = img.getMat().size();
		int frameIndex = img.getFrameIndex();
		// Frames without a matching transform pass through unchanged.
		if ((transArr == null) || (frameIndex < 0) || (frameIndex >= transArr.length))
			return;
		Mat outMat = transform(img);
		img.setMat(outMat);
		if ((!forPreview) && (isTwoPass)) {
			Mat result = outMat;
			// Frames 0 and 1 get no rigid correction; result stays the warped frame.
			if ((forPreview) || (frameIndex <= 1)) {
			}
			else {
				// Any exception during estimation leaves result as the warped, uncorrected frame.
				try {
					Trans2D t2d = getT2dScaled(img);
					result = estimateRigid(img, frameIndex, outMat, t2d);
				}
				catch (Exception e) {
				}
			}
			// Saved untrimmed, so the next frame is registered against the full corrected image.
			saveMat(frameIndex, result);

			// The trim hides the border introduced by the rigid warp.
			if ((result.rows() >= (2 * MAX_CROP_IN_RIDIG_TRANSFORM) + 1) && (result.cols() >= (2 * MAX_CROP_IN_RIDIG_TRANSFORM) + 1)) {
				Mat subresult = result.submat(MAX_CROP_IN_RIDIG_TRANSFORM, result.rows() - MAX_CROP_IN_RIDIG_TRANSFORM, MAX_CROP_IN_RIDIG_TRANSFORM, result.cols() - MAX_CROP_IN_RIDIG_TRANSFORM);
				cvt.release(result);
				if (result != outMat)
					cvt.release(outMat);
				img.setMat(subresult);
			}
			else {
				if (result != outMat)
					cvt.release(outMat);				
				img.setMat(result);
			}
		}
		Size outs = img.getMat().size();
		// Restoring the input size keeps the frame size constant for the steps that follow.
		if ((ins.width != outs.width) || (ins.height != outs.height)) {
			Mat resized = cvt.resize(img.getMat(), ins);
			img.setMat(resized);
		}
	}

	private void releaseSavedMats() {
		for (Mat m : previousMats.values()) {
			cvt.release(m);
		}
		previousMats.clear();
	}

	/**
	 * Stores a clone so later changes to the frame's mat do not affect it. The call that finds 25
	 * mats held stores nothing and switches saving off.
	 */
	private void saveMat(int frameIndex, Mat m) {
		if ((forPreview) || (looksLikeSavedMatsNotUsed) || (!isTwoPass))
			return;
		if (previousMats.size() >= MAX_MATS_TO_SAVE) {
			looksLikeSavedMatsNotUsed = true;
			releaseSavedMats();
		}
		else {
			previousMats.put(frameIndex, m.clone());
		}
	}

	public void setJob(Job j) {
		job = j;
		setJobPart(j.getJobParts().getShake());
	}

	/**
	 * Recalculation runs only when a different job part instance arrives; passing the same object
	 * returns at once.
	 */
	public synchronized void setJobPart(JobPartShake jps) {
		if (jps == currentJps)
			return;
		currentJps = jps;
		calc();
	}

	/**
	 * Warps the frame with black borders and crops it to the frame's rectangle scaled to the
	 * current size; at scale 0.25, x = 100 becomes 25. Cropping happens only when the rectangle is
	 * smaller than the frame in both dimensions. If the warp throws, a clone of the input is used
	 * instead.
	 */
	private Mat transform(Image2Process img) {
		Trans2D t2dScaled = getT2dScaled(img);
		// copy, so the stored rectangle is not rescaled on every call
		Rectangle rect = new Rectangle(rectArr[img.getFrameIndex()]);
		double scale = getScale(img);
		rect.x = (int) Math.round(rect.x * scale);
		rect.y = (int) Math.round(rect.y * scale);
		rect.width = (int) Math.round(rect.width * scale);
		rect.height = (int) Math.round(rect.height * scale);
		Mat inMat = img.getMat();
		Mat outMat = cvt.createMat();
		Mat transMat = t2dScaled.getMat();
		try {
			Imgproc.warpAffine(inMat, outMat, transMat, inMat.size(), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
		}
		catch (Exception ex) {
			outMat = cvt.clone(inMat);
		}
		if ((rect != null) && (rect.width < inMat.width()) && (rect.height < inMat.height())) {
			try {
				Mat full = outMat;
				outMat = outMat.submat(rect.y, rect.y + rect.height, rect.x, rect.x + rect.width);
				cvt.release(full);
				// Preview frames are enlarged back to the input size here, right after cropping.
				if (forPreview) {
					Mat resize = cvt.resize(outMat, inMat.size());
					cvt.release(outMat);
					outMat = resize;
				}
			}
			catch (Exception ex) {
			}
		}
		cvt.release(transMat);
		return outMat;
	}
}
