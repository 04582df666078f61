/*
 * Applies the rotate-and-crop job part to a frame in a fixed order: mirror, rotate, crop to a
 * fractional rectangle, then snap a near-miss size to the adjusted size. Right angles transpose
 * and flip the matrix in place, while other angles use an affine warp and keep a rectangle from
 * the inherited calcRect. A quarter-turned video frame in a non-vertical job is then scaled and
 * padded back into its original size. Each step replaces the frame's matrix via img.setMat.
 */
package org.op.video.filter;

import java.awt.Rectangle;

import org.op.opencv.track.Trans2D;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterRotate extends FilterTrans2D {
	
	private static final String COMPUTINGTIME = JavaApplication.getLabel("ctrotate");

	/**
	 * Flip codes passed straight to Core.flip: 0 mirrors around the x-axis, 1 around the y-axis.
	 */
	public static final int FLIP_V = 0;
	public static final int FLIP_H = 1;

	/**
	 * When false, crop() returns at once and the job part's crop rectangle is ignored.
	 */
	private boolean isCrop = true;

	public FilterRotate(IContext ctx) {
		super(ctx);
	}

	public FilterRotate(JobPart jp) {
		super(jp);
	}

	/**
	 * The crop rectangle holds fractions of the frame, so it is scaled by the current matrix size;
	 * x=0.1, w=0.5 on a 1920-wide frame gives x=192, width=960. A rectangle covering the whole
	 * frame returns without copying.
	 */
	private void crop(Image2Process img) {
		if (!isCrop) return;

		final Rectangle4d cropRectOrig = img.getJobParts().getRotateCrop().getCropRect();

		try {

			Mat mat = img.getMat();

			final int matW = mat.width();
			final int matH = mat.height();

			Rectangle cropRectInt = new Rectangle((int) (cropRectOrig.x * matW), (int) (cropRectOrig.y * matH), (int) (cropRectOrig.w * matW), (int) (cropRectOrig.h * matH));

			if ((cropRectInt.x == 0) && (cropRectInt.y == 0) && (cropRectInt.width == matW) && (cropRectInt.height == matH)) return;

			final Mat cropped = cvt.createMat();

			// Width and height are kept between 2 and the frame size, then x and y are shifted so
			// the rectangle lies inside; getRectSubPix takes a center, hence x + width/2.
			cropRectInt.width = MathTools.clamp(cropRectInt.width, 2, matW);
			cropRectInt.height = MathTools.clamp(cropRectInt.height, 2, matH);
			cropRectInt.x = MathTools.clamp(cropRectInt.x, 0, matW - cropRectInt.width);
			cropRectInt.y = MathTools.clamp(cropRectInt.y, 0, matH - cropRectInt.height);

			cvt.getRectSubPix(mat, new Size(cropRectInt.width, cropRectInt.height), new Point(cropRectInt.x + (cropRectInt.width / 2), cropRectInt.y + (cropRectInt.height / 2)), cropped);

			img.setMat(cropped);
		} catch (Exception ex) {
			log(ex);
		}

	}

	/**
	 * Keeps the rotated content's proportions, fitting one side and padding the other with equal
	 * black borders. Example: 1920x1080 turned to 1080x1920 has aspect 1.78 and inH > 1080, so the
	 * size requested is about 607x1080 and xBorder = (1920-607)/2 = 656.
	 */
	private void fitInOriginalSize(Image2Process img, double origW, double origH) {
		Mat inImg = img.getMat();

		final int inH = inImg.height();
		final int inW = inImg.width();

		final double aspect = origW / origH;

		int yBorder = 0;
		int xBorder = 0;

		if (aspect >= 1) {

			if (inH > origH) {
				final Mat resize = cvt.resize(inImg, new Size(origH / aspect, origH));
				cvt.release(inImg);
				inImg = resize;
				xBorder = (int) Math.abs(inImg.width() - origW) / 2;
			} else {
				final Mat resize = cvt.resize(inImg, new Size(origW, origH / aspect));
				cvt.release(inImg);
				inImg = resize;
				yBorder = (int) Math.abs(inImg.height() - origH) / 2;
			}

		} else {
			if (inW > origW) {
				final Mat resize = cvt.resize(inImg, new Size(origW, origW * aspect));
				cvt.release(inImg);
				inImg = resize;
				yBorder = (int) Math.abs(inImg.height() - origH) / 2;
			} else {
				final Mat resize = cvt.resize(inImg, new Size(origH * aspect, origH));
				cvt.release(inImg);
				inImg = resize;
				xBorder = (int) Math.abs(inImg.width() - origW) / 2;
			}
		}

		Mat out = cvt.createMat((int) origW, (int) origH, inImg.type());

		Core.copyMakeBorder(inImg, out, yBorder, yBorder, xBorder, xBorder, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));

		cvt.release(inImg);

		img.setMat(out);

	}

	/**
	 * Resizes only when width or height is off by more than 0 but less than 2 percent of the
	 * adjusted size, e.g. 1918 against 1920 (2 < 38); larger differences stay.
	 */
	public void fixSize(Image2Process img) {

		final JobPartRotate jpr = img.getJobParts().getRotateCrop();

		if (jpr != null) {
			final Size adjSize = jpr.getAdjustedSize();
			int deltax = Math.abs(img.getMat().width() - (int) adjSize.width);
			int deltay = Math.abs(img.getMat().height() - (int) adjSize.height);
			final double tolerance = 0.02;

			if ((deltax > 0 && deltax < (int) (tolerance * adjSize.width)) || (deltay > 0 && deltay < (int) (tolerance * adjSize.height))) {
				final Mat m2 = cvt.resize(img.getMat(), adjSize);
				img.setMat(m2);
			}
		}

	}

	private void flip(Image2Process img) {
		if (img.getJobParts().getRotateCrop().isFlipH()) {
			Core.flip(img.getMat(), img.getMat(), FLIP_H);
		}
		if (img.getJobParts().getRotateCrop().isFlipV()) {
			Core.flip(img.getMat(), img.getMat(), FLIP_V);
		}
	}

	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}

	@Override
	public void process(Image2Process img) {
		if (!img.getJobParts().getRotateCrop().isEnabled() || cvt.isEmpty(img.getMat())) return;

		RandomError.exception();
		img = (Image2Process) RandomError.makeNull(img);

		// Flipping first means the mirror axes refer to the unrotated frame.
		flip(img);

		rotate(img, img.getJobParts().getRotateCrop().getAngle());

		crop(img);

		fixSize(img);

	}

	public void rotate(Image2Process img, double angle) {
		if (!rotateRightAngle(img, angle)) {
			rotateArbitrary(img, angle);
		}
	}

	/**
	 * Two quarter turns on the bare matrix, with no fitting back into the original size.
	 */
	public void rotate180(Image2Process img) {
		rotate90(img.getMat());
		rotate90(img.getMat());
	}

	private void rotate90(Image2Process img, double origW, double origH) {
		rotate90(img.getMat());

		if (!img.getJob().getInputFile().isImage()) {
			if (!img.getJob().isVertical()) {
				fitInOriginalSize(img, origW, origH);
			}
		}

	}

	/**
	 * Transpose plus a left-right flip turns the matrix 90 degrees clockwise; zero-sized matrices
	 * are skipped.
	 */
	public void rotate90(Mat m) {
		if (m.width() <= 0) return;
		if (m.height() <= 0) return;

		Core.transpose(m, m);
		Core.flip(m, m, 1);
	}

	private void rotateArbitrary(Image2Process img, double angle) {
		// Negated because getRotationMatrix2D treats positive angles as counter-clockwise; turns
		// under 0.01 degrees are skipped.
		angle = angle * -1;

		if (Math.abs(angle) > 0.01) {
			img.getJob().getInputFile().isImage();

			final Size imgSize = img.getMat().size();

			double imgH = imgSize.height;
			double imgW = imgSize.width;

			Mat M = Imgproc.getRotationMatrix2D(new Point(imgW / 2, imgH / 2), angle, 1);
			Mat rotated = cvt.createMat();
			Imgproc.warpAffine(img.getMat(), rotated, M, new Size(2 * imgW, 2 * imgH), Imgproc.INTER_CUBIC);

			double angleRad = (angle / 180d) * Math.PI;
			Rectangle cropR = calcRect(imgW, imgH, new Trans2D(getContext(), 0, 0, angleRad), true);

			Mat result = cvt.createMat();
			Imgproc.getRectSubPix(rotated, new Size(cropR.width, cropR.height), new Point(cropR.x + (cropR.width / 2), cropR.y + (cropR.height / 2)), result);

			img.setMat(result);

			cvt.release(rotated);
		}
	}

	/**
	 * Returns true when the angle is 90, 180/-180 or 270/-90 and the turn was done. Size is read
	 * before turning so fitting uses the unrotated dimensions.
	 */
	private boolean rotateRightAngle(Image2Process img, double angle) {

		final double origW = img.getMat().size().width;
		final double origH = img.getMat().size().height;

		if (MathTools.equals(angle, 90)) {
			rotate90(img, origW, origH);
			return true;
		} else if (MathTools.equals(angle, 180) || MathTools.equals(angle, -180)) {
			rotate180(img);
			return true;
		} else if (MathTools.equals(angle, 270) || MathTools.equals(angle, -90)) {
			// Three clockwise quarter turns.
			rotate180(img);
			rotate90(img, origW, origH);
			return true;
		}
		return false;
	}

	public void setCrop(boolean isCrop) {
		this.isCrop = isCrop;
	}

}
