/*
 * Metadata summary for a photo: the meta string comes from its ExifData, and the audio and video
 * parts stay empty.
 */
package org.op.video.meta;

import org.op.tools.app.IContext;
import org.op.video.job.Job;

public class PhotoInfo extends MetaInfo {

	private ExifData exifData = null;

	public PhotoInfo(IContext context, ExifData ed) {
		super(context);
		exifData = ed;
	}

	public PhotoInfo(Job job, ExifData ed) {
		super(job);
		exifData = ed;
	}

	@Override
	protected String getAudioMeta() {
		return "";
	}

	@Override
	protected String getMetaString() {
		// Any exception, including one from a null ExifData, yields an empty string.
		try {
			return exifData.getMetaString();
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	protected String getVideoMeta() {
		return "";
	}
}
