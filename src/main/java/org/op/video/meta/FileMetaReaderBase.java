/*
 * Contract shared by the photo and video metadata readers: one method loads a thumbnail for a Job,
 * and the other fills in its metadata.
 */
package org.op.video.meta;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;

public abstract class FileMetaReaderBase extends CvContextOwner {

	public FileMetaReaderBase(IContext ctx) {
		super(ctx);
	}

	abstract CachedTumbnail getThumbnail(Job i, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) throws Exception;

	abstract boolean readMeta(Job i, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw);
}
