/*
 * Copies the status and error arrays from a point matcher and marks each feature by its position:
 * status 1 sets CV status ok, and an error below 9999 sets CV error ok.
 */
package org.op.opencv.track;

import java.util.List;

import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;

public class ClassifierCvStatus implements Classifier
	{
	private static final float ERR_THRESH = 9999;
	private final byte[] statusArr;
	private final float[] errArr;

	ClassifierCvStatus(MatOfByte status, MatOfFloat err)
		{
		statusArr = status.toArray();
		errArr = err.toArray();
		}

    @Override
	public void classify(List<TrackedFeature> features)
		{
		int i = 0;

		// Feature i reads array entry i, so the list must keep matcher order and be no longer than
		// the arrays.
		for (TrackedFeature tf : features)
			{
			tf.getClassification().setCvStatusOk(statusArr[i] == 1);
			tf.getClassification().setCvErrorOk(errArr[i] < ERR_THRESH);
			i++;
			}
		}

	}
