/*
 * Collects the features whose start point lies within a rectangle around a given feature's start
 * point, sized as a fraction of the image passed in.
 */
package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

public class TrackedFeatureNeighbors
    {
    private static final double NEIGHBORHOOD_RADIUS = 0.15;

    public List<TrackedFeature> getNeighbors(TrackedFeature tf, List<TrackedFeature> allTrackedFeatures, Size imageSize)
        {
        List<TrackedFeature> neighbors = new ArrayList<TrackedFeature>();
        for (TrackedFeature tf2 : allTrackedFeatures)
            {
            if (isNeighbor(tf, tf2, imageSize))
                {
                neighbors.add(tf2);
                }
            }
        return neighbors;
        }

    private boolean isNeighbor(TrackedFeature tf1, TrackedFeature tf2, Size imageSize)
        {
        // Each axis is checked separately, so the window is a rectangle: in a 640x480 image a
        // neighbor lies under 96 px away horizontally and under 72 px vertically. The feature
        // itself qualifies too.
        boolean nx = Math.abs(tf1.getP1().x - tf2.getP1().x) < NEIGHBORHOOD_RADIUS * imageSize.width;
        boolean ny = Math.abs(tf1.getP1().y - tf2.getP1().y) < NEIGHBORHOOD_RADIUS * imageSize.height;
        return nx && ny;
        }
    }
