package org.op.opencv.track;

import java.util.List;

/**
 <dl>
 <dt> tf.ListEdge=true</dt>
 <dd> if GoodPoint AND
 (index among good points &lt;= 10% or index in List &gt;= 80%)</dd>
 </dl>
 */
public class ClassifierListEdge implements Classifier
    {
    /**
     * Reorders the list in place. It reads the status, error, local and global flags, so it must
     * run after the classifiers that set them.
     */
    @Override
    public void classify(List<TrackedFeature> features)
        {
		// for points with good cvstatus,cverror,globalinlier,localinlier : count index

		TrackedFeatureTools.sort(features);
        // Example: 100 features gives minedge 10 and maxedge 20. A good feature is marked if its
        // rank among good features is 10 or less, or its list index is 80 or more.
        int minedge = features.size() / 10;
        int maxedge = 2 * minedge;

        int bad = 0;
        for (int i = 0; i < features.size(); i++)
            {
            TrackedFeature tf = features.get(i);
            // Features that are not good keep their old ListEdge flag.
            if (isGood(tf))
                {
                // i - bad is the zero-based rank of this feature among the good ones.
                boolean isLowEdge = i - bad <= minedge;
                boolean isHighEdge = i >= features.size() - maxedge;
                tf.getClassification().setListEdge(isHighEdge || isLowEdge);
                }
            else
                bad++;
            }
        }

    private boolean isGood(TrackedFeature tf)
        {
        Classification c = tf.getClassification();
        return c.isCvStatusOk() && c.isCvErrorOk() && c.isLocalInlier() && c.isGlobalInlier();
        }

    }
