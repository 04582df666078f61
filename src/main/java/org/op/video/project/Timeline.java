/*
 * Timeline bound to a context, with no members beyond its constructor.
 */
package org.op.video.project;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class Timeline extends ContextOwner {

	public Timeline(IContext ctx) {
		super(ctx);
	}

}
