/*
 * Decides whether motion is negligible. It counts features whose track length is below 0.5 and
 * reports zero when they make up at least 20% of the list, e.g. 10 of 50.
 */
package org.op.opencv.track;

import java.util.List;

import org.opencv.core.Size;

public class TransformZeroCheck {

	private static final double CENTER_IGNORE_RADIUS = 0.5;
	private static final double FRACTION_OF_LIST = 0.2;

	public boolean isZero(List<TrackedFeature> features, Size s) {

		TrackedFeatureTools.sort(features);

		int zeroTracks = 0;
		for (TrackedFeature tf: features) {
			System.out.println(tf.getLength());
			if (tf.getLength() < CENTER_IGNORE_RADIUS) {
				zeroTracks++;
			}
		}

		System.out.print("zero tracks: " + zeroTracks + " / " + features.size());

		// With an empty list, 0 >= 0 holds, so the result is true.
		if (zeroTracks >= FRACTION_OF_LIST * features.size()) {
			System.out.println(" -> 0");
			return true;
		}

		System.out.println(" -> calc");
		return false;
	}

}
