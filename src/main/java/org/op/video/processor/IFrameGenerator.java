package org.op.video.processor;

import org.op.tools.threading.pipeline.OrderedQueue;

/**
 * Produces frames (Image2Process elements) into a queue, from which GeneratedFrameToVideoProcessor writes a
 * video.
 */
public interface IFrameGenerator {

	/**
	 * @return the queue this generator fills with frames
	 */
	OrderedQueue getQueue();
}
