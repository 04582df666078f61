/*
 * One classification step; implementations record their results in each feature's Classification
 * instead of returning them.
 */
package org.op.opencv.track;

import java.util.List;

interface Classifier
	{
	void classify(List<TrackedFeature> features);
	}
