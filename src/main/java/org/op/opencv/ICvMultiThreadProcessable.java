package org.op.opencv;

import org.opencv.core.Mat;

/**
 * Work on a Mat that CvMultiThreadProcessing splits into column ranges, one per thread.
 */
public interface ICvMultiThreadProcessable {
	/**
	 * Names the executor the column tasks run on.
	 */
	String getId();

	/**
	 * Processes the columns from startCol (inclusive) to endCol (exclusive); called from several
	 * threads at once.
	 */
	void process(Mat mat, int startCol, int endCol);
}
