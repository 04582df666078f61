/*
 * Holds a camera's intrinsic matrix, five lens distortion coefficients, the image size they belong
 * to, and optionally per-view rotation and translation vectors with reprojection errors. Instances
 * come from calibration results, from named values, or as a distortion-free mockup.
 * getScaledCamera adapts the intrinsics to another image size, and toString dumps everything for
 * inspection.
 */
package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * Container for calibration data.
 * Can also be used as a wrapper to set up a mocked up Camera.
 */
public class CalibData extends CvContextOwner
{
	public final Mat camera;
	public final Mat distortionCoeffs;
	public final List<Mat> rVecs;
	public final List<Mat> tVecs;
    /**
     * getScaledCamera divides by this size, so a zero dimension yields infinite or NaN entries.
     */
    public final Size calibSize;
	public final List<Float> reprojErrs;

	/**
	 * Calibration data with only a camera matrix to work with centered camera position and focus set to image size,
	 * and 0 lens distortion.
	 */
	public static CalibData getMockupCalibration(IContext ctx, Size imageSize)
	{
		Mat camera = getMockupCam(ctx, imageSize);
		Mat distortionCoeffs = CvTools.getInstance(ctx).createMat(5, 1, CvType.CV_32F, new Scalar(0.0));
		// Empty view lists, so toString prints no vectors and an empty error list.
		List<Mat> rVecs = new ArrayList<Mat>();
		List<Mat> tVecs = new ArrayList<Mat>();
		List<Float> reprojErrs = new ArrayList<Float>();
		return new CalibData(ctx, camera, distortionCoeffs, rVecs, tVecs, reprojErrs, imageSize);
	}

	/**
	 * Builds a 3x3 float matrix with focal length max(width, height) on both axes and the
	 * principal point at the image centre; for 640x480 that gives fx = fy = 640, cx = 320, cy =
	 * 240. Size fields are doubles, so an odd width of 641 gives cx = 320.5.
	 */
	private static Mat getMockupCam(IContext ctx, Size imageSize)
	{
		Mat camera = CvTools.getInstance(ctx).createMat(3, 3, CvType.CV_32F);
		camera.put(0, 0, Math.max(imageSize.width, imageSize.height));
		camera.put(0, 1, 0);
		camera.put(0, 2, imageSize.width/2);
		camera.put(1, 0, 0);
		camera.put(1, 1, Math.max(imageSize.width, imageSize.height));
		camera.put(1, 2, imageSize.height/2);
		camera.put(2, 0, 0);
		camera.put(2, 1, 0);
		camera.put(2, 2, 1);
		return camera;
	}

	/**
	 * Builds the camera matrix and distortion coefficient matrix from named values.
	 */
	public CalibData(IContext ctx, HashMap<String, Double> calibValues)
	{
		super(ctx);
		// Every key w, h, fx, fy, cx, cy, k1, k2, p1, p2, k3 must be present: a missing one yields
		// a null Double whose unboxing throws NullPointerException.
		calibSize = new Size(calibValues.get("w"), calibValues.get("h"));
		// Starts from the mockup so the fixed zeros and the trailing 1 are in place, then
		// overwrites the four intrinsics.
		camera = getMockupCam(ctx, calibSize);
		camera.put(0, 0, calibValues.get("fx"));
		camera.put(1, 1, calibValues.get("fy"));
		camera.put(0, 2, calibValues.get("cx"));
		camera.put(1, 2, calibValues.get("cy"));
		distortionCoeffs = cvt.createMat(5, 1, CvType.CV_32F, new Scalar(0.0));
		// The order k1, k2, p1, p2, k3 follows OpenCV's distortion vector layout.
		distortionCoeffs.put(0, 0, calibValues.get("k1"));
		distortionCoeffs.put(1, 0, calibValues.get("k2"));
		distortionCoeffs.put(2, 0, calibValues.get("p1"));
		distortionCoeffs.put(3, 0, calibValues.get("p2"));
		distortionCoeffs.put(4, 0, calibValues.get("k3"));
		// No view data here; toString prints null for the errors and skips both vector lists.
		rVecs = null;
		tVecs = null;
		reprojErrs = null;
	}
	
	public CalibData(IContext ctx, Mat camera, Mat distortCoeffs, List<Mat> rVecs, List<Mat> tVecs, List<Float> reprojErrs, Size calibSize)
	{
		super(ctx);
		this.camera = camera;
		this.distortionCoeffs = distortCoeffs;
		this.rVecs = rVecs;
		this.tVecs = tVecs;
		this.reprojErrs = reprojErrs;
	    this.calibSize = calibSize;
	}

	/**
	 * Scale camera matrix according to size of image being undistorted.
	 */
	public Mat getScaledCamera(Size newImageSize)
	{
		// Works on a copy so the stored camera stays unchanged; focal length and principal point
		// are multiplied by the width ratio in x and the height ratio in y. Example: calibrated at
		// 4000x3000 with fx = cx = 2000, a 2000x1500 image gives scale 0.5, so fx = cx = 1000.
		Mat scaledCam = cvt.createMat(camera.rows(), camera.cols(), camera.type());
		camera.copyTo(scaledCam);
		
		double scaleX = newImageSize.width/calibSize.width;
		double scaleY = newImageSize.height/calibSize.height;
		scaledCam.put(0, 0, camera.get(0, 0)[0]*scaleX);
		scaledCam.put(1, 1, camera.get(1, 1)[0]*scaleY);
		scaledCam.put(0, 2, camera.get(0, 2)[0]*scaleX);
		scaledCam.put(1, 2, camera.get(1, 2)[0]*scaleY);
		return scaledCam;
	}

	@Override
	public String toString()
	{
		StringBuilder sb;

		sb = new StringBuilder();
		sb.append("Camera: ");
		sb.append(System.lineSeparator());
		sb.append(this.camera.dump());
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append("Distortion coeffs: ");
		sb.append(System.lineSeparator());
		sb.append(this.distortionCoeffs.dump());
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());

		sb.append("Reprojection errors: ");
		sb.append(System.lineSeparator());
		sb.append(this.reprojErrs);
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		
		sb.append("T vecs: ");
		sb.append(System.lineSeparator());
		if(tVecs != null) for(Mat t : tVecs)
		{
			sb.append(t.dump());
			sb.append(System.lineSeparator());
		}
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		
		sb.append("R vecs: ");
		sb.append(System.lineSeparator());
		if(rVecs != null) for(Mat r : rVecs)
		{
			sb.append(r.dump());
			sb.append(System.lineSeparator());
		}
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		
		return sb.toString();
	}
}
