package org.op.opencv;

import java.util.List;

/**
 * Reads image files of some formats into a JMat. CvTools asks its registered loaders in turn.
 */
public interface IMatLoader {
	/**
	 * File extensions (lower case, without the dot) this loader reads.
	 */
	List<String> getSupportedExtensions();

	/**
	 * @param type an Imgcodecs.IMREAD_* flag
	 * @return the image, or null or an empty JMat if this loader cannot read the file
	 */
	JMat loadMat(String filename, int type);

	/**
	 * As loadMat(filename, type); vector formats are rasterised at the given size.
	 */
	JMat loadMat(String filename, int type, int vectorRasterWidth, int vectorRasterHeight);
}
