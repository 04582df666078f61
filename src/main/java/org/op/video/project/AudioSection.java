package org.op.video.project;

import org.op.tools.app.IContext;

/**
 * While {@link VideoSection} represents a visual section, {@link AudioSection}
 * represents an audio section.
 */
public class AudioSection extends Section {

	public AudioSection(IContext ctx) {
		super(ctx);
	}

}
