package org.op.video.project;

import org.op.tools.app.IContext;

/**
 * While {@link VideoTrack} represents a visual track, {@link AudioTrack}
 * represents an audio track.
 */
public class AudioTrack extends Track {

	public AudioTrack(IContext ctx) {
		super(ctx);
	}

}
