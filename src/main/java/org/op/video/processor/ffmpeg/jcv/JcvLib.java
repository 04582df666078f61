/*
 * Probes once, when the class loads, whether the javacv grabber class can be loaded, and records
 * the result in IS_AVAILABLE and the root log; any Throwable counts as unavailable.
 */
package org.op.video.processor.ffmpeg.jcv;

import org.op.tools.app.ContextFactory;

public class JcvLib {
	static public boolean IS_AVAILABLE = false;

	static {
		try {
			final Class c = Class
					.forName("org.bytedeco.javacv.FFmpegFrameGrabber");
			ContextFactory.getRoot().log("LibGrab class: " + c);
			IS_AVAILABLE = true;
		} catch (final Throwable ex) {
			ContextFactory.getRoot().log("LibGrab class EXC: " + ex.getMessage());
			IS_AVAILABLE = false;
		}
	}
}
