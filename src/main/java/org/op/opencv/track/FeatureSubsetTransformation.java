/*
 * Estimates, once at construction, the transformation of one feature subset with the simple
 * estimator and keeps its 2D translation. isInlier and isMinimum compare that translation with
 * values computed over all subsets.
 */
package org.op.opencv.track;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 transformations of each feature subset
 */
public class FeatureSubsetTransformation extends CvContextOwner
    {
    private static double SIGMATOLERANCE = 1;
    private final List<TrackedFeature> features;
    private final TransformEstimatorBase simpleTransformEstimator =
            new TransformEstimatorSimple(getContext());
    private final Trans2D t2d;

    FeatureSubsetTransformation(IContext ctx, List<TrackedFeature> tf)
        {
        super(ctx);
        // The image size comes from the first feature, so the list must be non-empty and its
        // features must have been built with an image size.
        Size s = tf.get(0).getImageSize();
        features = tf;
        Mat subsetTransform = simpleTransformEstimator.estimateTransform(features, s, null, 0);
        t2d = simpleTransformEstimator.getTrans(subsetTransform, s);
        }

    List<TrackedFeature> getFeatures()
        {
        return features;
        }

    Trans2D getT2d()
        {
        return t2d;
        }

    public boolean isInlier(Trans2D mean, double stddev)
        {
        double deltaxsq = Math.pow(t2d.getX() - mean.getX(), 2);
        double deltaysq = Math.pow(t2d.getY() - mean.getY(), 2);
        double myDist = Math.sqrt(deltaxsq + deltaysq);
        // Euclidean distance between translations, accepted up to one stddev plus a small margin
        // that covers a stddev of 0.
        return myDist <= SIGMATOLERANCE * stddev + 0.0001;
        }

    public boolean isMinimum(Trans2D min)
        {
        // Compares translation lengths only: (3,4) and (5,0) both have length 5 and count as
        // equal.
        double minL = Math.sqrt(min.getX() * min.getX() + min.getY() * min.getY());
        double thisL = Math.sqrt(t2d.getX() * t2d.getX() + t2d.getY() * t2d.getY());
        // lengths within 0.1 count as minimum
        return Math.abs(minL - thisL) < 0.1;
        }
    }
