package org.op.video.meta;

import org.op.video.job.Job;
import org.opencv.core.Mat;

/**
 * Stores the meta data read from a job's file (thumbnail and raw meta text) for later reads.
 */
public interface ICachedFileMetaWriter {

	void writeMetaThumbnail(Job j, Mat m);

	void writeMetaTxt(Job j, String meta);
}
