package org.op.video.job;

import java.util.List;

import org.opencv.core.Mat;

/**
 * Reads the cached timeline thumbnails of a video job.
 */
public interface ICachedVideoThumbReader {

	/**
	 * @return the cached thumbnails of the job in their order, empty if none are cached
	 */
	List<Mat> read(Job j);
}
