package org.op.video.project;

import org.op.tools.app.IContext;

/**
 * A {@link VideoTrack} is a visual track.
 */
public class VideoTrack extends Track {

	public VideoTrack(IContext ctx) {
		super(ctx);
	}

}
