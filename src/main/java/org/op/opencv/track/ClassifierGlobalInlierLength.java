/*
 * Marks global inliers among the features that TrackedFeatureTools.getGoodTrackedFeatures returns,
 * using statistics of their vector lengths and of their end points' distance to the image border.
 * Features it does not return keep their previous flag.
 */
package org.op.opencv.track;

import java.util.List;

import org.op.tools.numbers.Statistics;

public class ClassifierGlobalInlierLength implements Classifier
	{
	private static final double SIGMA_TOLERANCE = 1;
    @Override
    public void classify(List<TrackedFeature> features)
		{
		// calculate length standard deviation

		List<TrackedFeature> goodFeatures = TrackedFeatureTools.getGoodTrackedFeatures(
				features, true, true, false, false);
		Double[] distArr = new Double[goodFeatures.size()];
		for (int i = 0; i < goodFeatures.size(); i ++)
		    {
		    TrackedFeature tf = goodFeatures.get(i);
		    distArr[i] = tf.getLength();
		    }
	    Statistics st = new Statistics (distArr);
	    double stddev = st.getStdDev();
	    double mean = st.getMean();
	    double median = st.getMedian();
	    double[] confidenceArr = new double[distArr.length];
	    for (int i = 0; i < distArr.length; i ++)
		    {
		    TrackedFeature tf = goodFeatures.get(i);
	        // Distance from the end point to the nearest image edge; features near the border get
	        // low confidence.
	        double borderXDist = Math.min(Math.abs(tf.getP2().x), Math.abs(tf.getP2().x - tf.getImageSize().width));
	        double borderYDist = Math.min(Math.abs(tf.getP2().y), Math.abs(tf.getP2().y - tf.getImageSize().height));
	        double borderDist = Math.min(borderXDist, borderYDist);
	        // confidence is the ratio between the distance from border over the standard deviation
	        confidenceArr[i] = borderDist / stddev;

		    }
	    // Every confidence shares the same divisor stddev, so comparing a confidence with their
	    // mean amounts to requiring a border distance at least as large as the average one.
	    Statistics st2 = new Statistics(confidenceArr);
	    double confidenceMean = st2.getMean();

		// for each point: if its distance from the mean distance is more than
		// SIGMA_TOLERANCE times stddev, it's an outlier

	    for (int i = 0; i < distArr.length; i++)
		    {
		    TrackedFeature tf = goodFeatures.get(i);
		    // All three conditions must hold. With mean 10, stddev 2 and median 9, a length of 11
		    // is within one stddev but exceeds 9.9, so it is rejected.
		    boolean inlier = ((Math.abs(distArr[i] - mean) <= SIGMA_TOLERANCE * stddev) &&
                    (confidenceArr[i] >= SIGMA_TOLERANCE * confidenceMean) &&
                    (distArr[i] <= 1.1 * median));
		    tf.getClassification().setGlobalInlier(inlier);
		    }
		}


	}
