package org.op.video.project;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * A section is a part of a {@link Project}.
 */
public abstract class Section extends ContextOwner {

	/**
	 * Subclasses pass their context straight through; Section adds nothing else.
	 */
	public Section(IContext ctx) {
		super(ctx);
	}

}
