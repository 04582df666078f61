/*
 * Computes camera intrinsics from chessboard images: each image's board corners are found and
 * refined to subpixel precision, then passed with the board's 3D corner layout to OpenCV camera
 * calibration. The result is checked for finite values and per-view reprojection errors are
 * computed; if any value is not finite, a mockup calibration for the image size is returned
 * instead. Any image without a full board aborts with IllegalArgumentException.
 */
package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class Calibrator extends CvContextOwner
{
	public Calibrator(IContext ctx)
	{
		super(ctx);
	}

	private CalibData calibrate(List<Mat> cornersPerImage, Size imageSize)
	{
		List<Mat> rVecs = new ArrayList<>();
		List<Mat> tVecs = new ArrayList<>();
		{
			// Buffers filled by calibrateCamera; every view gets the same board layout as object
			// points.
			Mat camera = Mat.eye(3, 3, CvType.CV_64F);
			camera.get(0, 0)[0] = 1.0d;
			Mat distortCoeffs = Mat.zeros(8, 1, CvType.CV_64F);
			List<Mat> objectPoints = new ArrayList<>();
			for(int i = 0; i<cornersPerImage.size(); i++)
				objectPoints.add(CalibSettingsDefault.getCorners3f());
			Calib3d.calibrateCamera(objectPoints, cornersPerImage, imageSize, camera, distortCoeffs, rVecs, tVecs);
						
			// checkRange is false if any entry is NaN or infinite; errors are computed before this
			// test but kept only when it passes.
			boolean ok = Core.checkRange(camera) && Core.checkRange(distortCoeffs);
			List<Float> reprojErrs = new ArrayList<Float>();
			computeReprojectionError(objectPoints, cornersPerImage, rVecs, tVecs, camera, distortCoeffs, reprojErrs);
			if(ok)
				return new CalibData(getContext(), camera, distortCoeffs, rVecs, tVecs, reprojErrs, imageSize);
		}
		return CalibData.getMockupCalibration(getContext(), imageSize);
	}

	public CalibData calibrate(Mat mat)
	{
		List<Mat> cornersPerImage = new ArrayList<Mat>();
		MatOfPoint2f corners;

		corners = getChessboardCorners(mat);
		cornersPerImage.add(corners);
		return calibrate(cornersPerImage, mat.size()); 
	}

	/**
	 * Read a chessboard picture from the given file and calculate the calibration data.
	 * @param fileName image file
	 */
	public CalibData calibrate(String fileName)
	{
		return calibrate(new String[]{fileName});
	}
	
	public CalibData calibrate(final String[] fileNames)
	{
		List<Mat> images = cvt.loadImages(fileNames, Imgcodecs.IMREAD_COLOR);
		CalibData cd;

		List<Mat> cornersPerImage = new ArrayList<Mat>();
		MatOfPoint2f corners;

		for (int i = 0; i < images.size(); i++)
		{
			corners = getChessboardCorners(images.get(i));
			cornersPerImage.add(corners);
		}
		// The image size comes from the first image, so all images are expected to share it.
		cd = this.calibrate(cornersPerImage, images.get(0).size());
		return cd; 
	}

	/**
	 * For each view the detected corners are compared with the board points projected through that
	 * view's pose; the L2 norm err over n points gives a per-view RMS sqrt(err²/n), e.g. err = 5.4
	 * over 54 points gives about 0.735. The returned value is the RMS over all points of all
	 * views.
	 */
	private double computeReprojectionError(List<Mat> objectPoints, List<Mat> cornersPerImage, List<Mat> rVecs, List<Mat> tVecs, Mat camera, Mat distCoeffs, List<Float> reprojErrs)
	{
		MatOfPoint2f imagePoints2 = new MatOfPoint2f();
		int totalPoints = 0;
		double totalErr = 0;
		double err;
		for(int i = 0; i<objectPoints.size(); i++ )
		{
			Calib3d.projectPoints((MatOfPoint3f)objectPoints.get(i), rVecs.get(i), tVecs.get(i), camera, new MatOfDouble(distCoeffs), imagePoints2);
			err = Core.norm(cornersPerImage.get(i), imagePoints2, Core.NORM_L2);
			int n = (int)(objectPoints.get(i).size().height * objectPoints.get(i).size().width);
			reprojErrs.add((float) Math.sqrt(err*err/n));
			totalErr += err*err;
			totalPoints += n;
		}
		return Math.sqrt(totalErr/totalPoints);
	}

	/**
	 * Find chessboard corners in one image. Subpixel correction applied. Throws if the whole board
	 * is not found.
	 */
	private MatOfPoint2f getChessboardCorners(Mat image)
	{
		MatOfPoint2f corners = new MatOfPoint2f();
		// Adaptive thresholding, image normalisation, and a quick check that rejects images
		// without a board early.
		if (!Calib3d.findChessboardCorners(image, CalibSettingsDefault.BOARD_SIZE, corners, Calib3d.CALIB_CB_ADAPTIVE_THRESH | Calib3d.CALIB_CB_FAST_CHECK | Calib3d.CALIB_CB_NORMALIZE_IMAGE))
			throw new IllegalArgumentException("No chessboard found");
		// cornerSubPix needs a single-channel image; the conversion assumes BGR colour input.
		Mat imageGray = cvt.convertColorMode(image, Imgproc.COLOR_BGR2GRAY);
		// Half-window 11x11, no dead zone, stopping after 30 iterations or when a corner moves
		// less than 0.1.
		Imgproc.cornerSubPix(imageGray, corners, new Size(11, 11), new Size(-1, -1), new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 30, 0.1));
		cvt.release(imageGray);
		return corners;
	}
}
