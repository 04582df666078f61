/*
 * Base for per-file metadata summaries; getMetaInfo joins the Job's original size and file size
 * with strings supplied by subclasses.
 */
package org.op.video.meta;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;

public abstract class MetaInfo extends ContextOwner {

	private final Job j;

	/**
	 * getMetaInfo reads the Job, so it applies only to instances built with the Job constructor.
	 */
	public MetaInfo(IContext context) {
		super(context);
		j = null;
	}

	public MetaInfo(Job job) {
		super(job.getContext());
		j = job;
	}

	protected abstract String getAudioMeta();

	/**
	 * Produces size, meta string and file size, plus "(video, audio)" for non-images. Audio is
	 * shown only when the video part is non-empty, and an empty meta string drops its comma.
	 */
	public String getMetaInfo() {
		String s = j.getOriginalSize().toString();
		String meta = getMetaString();
		if (meta.length() > 0)
			meta = ", " + meta;
		meta += ", " + j.getInputFile().getFileSizeStr();

		if (!j.getInputFile().isImage()) {
			String vid = getVideoMeta();
			String audio = getAudioMeta();

			if (vid.length() > 0) {
				meta += " (" + vid;
				if (audio.length() > 0)
					meta += ", " + audio;
				meta += ")";
			}
		}
		return s + meta;
	}

	protected abstract String getMetaString();

	protected abstract String getVideoMeta();

}
