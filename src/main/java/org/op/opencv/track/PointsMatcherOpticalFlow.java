/*
 * Finds up to 400 strong corners in the previous image, at least 30 pixels apart and with quality
 * at least 0.01 of the best, then tracks them into the current image with pyramidal Lucas-Kanade
 * optical flow. Status and error come back index-aligned with prevPts2f.
 */
package org.op.opencv.track;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

public class PointsMatcherOpticalFlow extends CvContextOwner implements IPointsMatcher
	{
	/**
	 * Iteration stops after 30 steps or once the update falls below 0.001.
	 */
	TermCriteria termcrit = new TermCriteria(TermCriteria.COUNT | TermCriteria.EPS,
			30, 0.001);
	public PointsMatcherOpticalFlow(IContext ctx)
		{
		super(ctx);
		}

	@Override
	public void matchPoints(Mat prevImg, Mat curImg, MatOfPoint prevPts,
							MatOfPoint2f prevPts2f, MatOfPoint2f curPts2f, MatOfByte status, MatOfFloat err)
		{
		Imgproc.goodFeaturesToTrack(prevImg, prevPts, 400, 0.01, 30);
		prevPts2f.fromArray(cvt.getPoint2f(prevPts).toArray());
		// 21x21 search window over 5 pyramid levels.
		Video.calcOpticalFlowPyrLK(prevImg, curImg, prevPts2f, curPts2f, status, err, new Size(
						21, 21), 5,
				termcrit, 8, 0.001);
		}
	}
