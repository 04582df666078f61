/*
 * Matches points between two images by detecting keypoints in both, computing their descriptors
 * and matching the previous image's descriptors against the current one's. The matched pairs go
 * into prevPts2f and curPts2f at equal indices. status and err are filled as if every match
 * succeeded, so status checks downstream accept all of them; prevPts is left untouched.
 */
package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;

public class PointsMatcherFeature implements IPointsMatcher
	{
	@Override
	public void matchPoints(Mat prevImg, Mat curImg, MatOfPoint prevPts,
							MatOfPoint2f prevPts2f, MatOfPoint2f curPts2f, MatOfByte status, MatOfFloat err)
		{
		// The detector, extractor and matcher are chosen by the numeric type ids passed to the
		// factory methods.
		FeatureDetector f = FeatureDetector.create(5);

		List<Mat> list = new ArrayList<Mat>();
		list.add(prevImg);
		list.add(curImg);

		List<MatOfKeyPoint> keypoints = new ArrayList<MatOfKeyPoint>();
		f.detect(list, keypoints);

		List<Mat> descriptors = new ArrayList<Mat>();
		DescriptorExtractor de = DescriptorExtractor.create(3);
		de.compute(list, keypoints, descriptors);

		MatOfDMatch matches = new MatOfDMatch();
		DescriptorMatcher dm = DescriptorMatcher.create(5);
		// Query descriptors come from prevImg and train descriptors from curImg, which fixes the
		// meaning of queryIdx and trainIdx below.
		dm.match(descriptors.get(0), descriptors.get(1), matches);

		DMatch[] matchesArr = matches.toArray();

		KeyPoint[] pKpArr = keypoints.get(0).toArray();
		KeyPoint[] cKpArr = keypoints.get(1).toArray();

		List<Point> cPoints = new ArrayList<Point>();
		List<Point> pPoints = new ArrayList<Point>();
		for (int i = 0; i < matchesArr.length; i++)
			{
			int pi = matchesArr[i].queryIdx;
			int ci = matchesArr[i].trainIdx;
			pPoints.add(pKpArr[pi].pt);
			cPoints.add(cKpArr[ci].pt);
			}

		prevPts2f.fromList(pPoints);
		curPts2f.fromList(cPoints);
		// One status and one error entry per pair keep these arrays aligned with the point lists.
		status.alloc(pPoints.size());
		status.setTo(new Scalar(1));
		err.alloc(pPoints.size());
		err.setTo(new Scalar(0));
		}
	}
