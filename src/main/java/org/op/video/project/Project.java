package org.op.video.project;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.OutputSettings;

/**
 * {@link Project} is the main unit of video editing.
 */
public class Project extends ContextOwner {

	/**
	 * These fields are package-private and not set by the constructor, so they start null.
	 */
	String name;
	Timeline timeline;
	OutputSettings outputSettings;

	public Project(IContext ctx) {
		super(ctx);
	}

}
