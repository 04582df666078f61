package org.op.video.meta;

import org.op.video.job.Job;

/**
 * Reads the cached meta data of a job's file (thumbnail and raw meta text) instead of reading the file again.
 */
public interface ICachedFileMetaReader {

	/**
	 * @return the cached thumbnail of the job, or null if none is cached
	 */
	CachedTumbnail readMetaThumbnail(Job j);

	/**
	 * @return the cached meta text of the job, or null if none is cached
	 */
	String readMetaTxt(Job j);
}
