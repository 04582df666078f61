package org.op.video.project;

import org.op.tools.app.IContext;

/**
 * A {@link VideoSection} is a visual section.
 */
public class VideoSection extends Section {

	public VideoSection(IContext ctx) {
		super(ctx);
	}

}
