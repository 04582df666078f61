package org.op.video.job;

import org.opencv.core.Mat;

/**
 * Stores a timeline thumbnail of a video job at its index.
 */
public interface ICachedVideoThumbWriter {

	void write(Job j, int index, Mat m);
}
