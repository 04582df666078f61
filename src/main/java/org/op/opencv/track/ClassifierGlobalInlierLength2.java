package org.op.opencv.track;

import java.util.List;

import org.op.tools.numbers.Statistics;

/**
 * The same length test as ClassifierGlobalInlierLength, but without the border condition and with
 * a different filter. It writes GlobalInlier2.
 */
public class ClassifierGlobalInlierLength2 implements Classifier
	{
	private static final double SIGMA_TOLERANCE = 1;
    @Override
    public void classify(List<TrackedFeature> features)
		{
		// calculate length standard deviation

		List<TrackedFeature> goodFeatures = TrackedFeatureTools.getGoodTrackedFeatures(
				features, true, true, true, false);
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

		// for each point: if its distance from the mean distance is more than
		// SIGMA_TOLERANCE times stddev, it's an outlier

	    for (int i = 0; i < goodFeatures.size(); i++)
		    {
		    TrackedFeature tf = goodFeatures.get(i);
		    // Example: mean 10, stddev 2, median 9 accepts lengths 8 to 9.9. When all lengths are
		    // equal, stddev is 0 and every feature passes.
		    boolean inlier = Math.abs(distArr[i] - mean) <= SIGMA_TOLERANCE * stddev &&
                    distArr[i] <= 1.1 * median;
		    tf.getClassification().setGlobalInlier2(inlier);
		    }
		}


	}
