package org.op.video.project;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * Base class of {@link VideoTrack} and {@link AudioTrack}.
 */
public abstract class Track extends ContextOwner {

	/**
	 * Subclasses pass their context straight through; Track adds nothing else.
	 */
	public Track(IContext ctx) {
		super(ctx);
	}
}
