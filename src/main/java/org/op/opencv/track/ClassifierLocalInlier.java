/*
 * Marks a feature as a local inlier when its motion vector stays close to the mean motion of the
 * features around its start point. For each feature the whole list is scanned for neighbors, so
 * one pass costs time quadratic in the list size.
 */
package org.op.opencv.track;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Point;

public class ClassifierLocalInlier extends CvContextOwner implements Classifier
    {
    private static double SIGMATOLERANCE = 0.75;

    public ClassifierLocalInlier(IContext ctx)
        {
        super(ctx);
        }

    @Override
    public void classify(List<TrackedFeature> features)
        {
        for (TrackedFeature tf : features)
            {
            boolean localinlier = isLocalInlier(tf, features);
            tf.getClassification().setLocalInlier(localinlier);
            }
        }

    private boolean isInlier(double myDist, double stddev)
        {
        // The 0.0001 margin lets a vector equal to the mean pass when the neighbors' stddev is 0.
        return myDist <= SIGMATOLERANCE * stddev + 0.0001;
        }

    private boolean isLocalInlier(TrackedFeature tf, List<TrackedFeature> allTrackedFeatures)
        {
        TrackedFeatureNeighbors tfn = new TrackedFeatureNeighbors();
        List<TrackedFeature> neighbors = tfn.getNeighbors(tf, allTrackedFeatures, tf.getImageSize());

        // The neighbor list includes the feature itself, so at least two other features must be
        // nearby.
        if (neighbors.size() <= 2)
            return false;
        TrackedFeatureStatistics tfs = new TrackedFeatureStatistics(getContext());
        Point mean = tfs.getMeanVector(neighbors);

        Point p1 = tf.getP1();
        Point p2 = tf.getP2();
        Point myVector = new Point(p2.x - p1.x, p2.y - p1.y);

        double myDist = Math.sqrt(Math.pow(myVector.x - mean.x, 2) + Math.pow(myVector.y - mean.y, 2));
        double stddev = tfs.getStdDev(neighbors);
        return isInlier(myDist, stddev);
        }
    }
