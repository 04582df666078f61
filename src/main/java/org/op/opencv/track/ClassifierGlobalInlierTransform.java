/*
 * Splits the features into random groups of 50, estimates one transformation per group, and marks
 * every feature of a group as a global inlier or outlier by how far the group's translation lies
 * from the mean over all groups. classify mutates the list it is given: createSubsets drains and
 * clears it, and calc adds back only the features that landed in a group, in group order.
 */
package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;

/**
 in each frame
 - create random subsets of the features
 - find the transformation of each subset
 - calc stddev and mean of these transformations
 - classify each subset's features, meaning each tf gets GlobalInlier=true/false
 */
public class ClassifierGlobalInlierTransform extends CvContextOwner implements Classifier
    {
    /**
     * Every subset has exactly this size. 130 features give two subsets, and the 30 left over are
     * dropped from the list; with fewer than 50 no subset forms and the list ends empty.
     */
    private static final int MIN_SUBSET_SIZE = 50;

    public ClassifierGlobalInlierTransform(IContext ctx)
        {
        super(ctx);
        }

    private void calc(List<TrackedFeature> features, List<FeatureSubsetTransformation> subsetTrans)
        {
        TrackedFeatureStatistics tfs = new TrackedFeatureStatistics(getContext());
        Trans2D mean = tfs.getMeanTrans(subsetTrans);
        double stddev = tfs.getStdDevTrans(subsetTrans);

        for (FeatureSubsetTransformation fst : subsetTrans)
            {
            // One verdict per subset, shared by all of its features.
            boolean inlier = fst.isInlier(mean, stddev);
            for (TrackedFeature tf : fst.getFeatures())
                {
                tf.getClassification().setGlobalInlier(inlier);
                }
            features.addAll(fst.getFeatures());
            }
        }

    @Override
    public void classify(List<TrackedFeature> features)
        {
        List<FeatureSubsetTransformation> subsetTrans = getSubsetTransformations(features);
        calc(features, subsetTrans);
        }

    private List<List<TrackedFeature>> createSubsets(List<TrackedFeature> allTracked)
        {
        int subsetCount = allTracked.size() / MIN_SUBSET_SIZE;
        int perList = MIN_SUBSET_SIZE;
        List<List<TrackedFeature>> subsets = new ArrayList<List<TrackedFeature>>();
        // The fixed seed makes the same input order always yield the same split.
        Random rand = new Random(0);
        for (int i = 0; i < subsetCount; i++)
            {
            ArrayList<TrackedFeature> subset = new ArrayList<TrackedFeature>();
            subsets.add(subset);
            while (subsets.get(i).size() < perList && allTracked.size() > 0)
                {
                int index = rand.nextInt(allTracked.size());
                subset.add(allTracked.remove(index));
                }
            }
        allTracked.clear();
        return subsets;
        }

    private List<FeatureSubsetTransformation> getSubsetTransformations(List<TrackedFeature> features)
        {
        List<List<TrackedFeature>> subsets = createSubsets(features);
        List<FeatureSubsetTransformation> subsetTrans = new ArrayList<FeatureSubsetTransformation>();
        for (List<TrackedFeature> subset : subsets)
            {
            // Each constructor estimates its subset's transformation immediately.
            subsetTrans.add(new FeatureSubsetTransformation(getContext(), subset));
            }
        return subsetTrans;
        }
    }
