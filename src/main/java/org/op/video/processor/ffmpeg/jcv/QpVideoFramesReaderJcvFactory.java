package org.op.video.processor.ffmpeg.jcv;

import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.video.job.Job;

/**
 * Keeps one frame reader per context and reuses its grabber for the same file.
 */
public class QpVideoFramesReaderJcvFactory {
	private static SingletonsPerContext<QpVideoFramesReaderJcv> frameGrabbers = new SingletonsPerContext<QpVideoFramesReaderJcv>();

	/**
	 * Synchronized so concurrent calls in one context replace the stored reader one at a time. For
	 * the same file, the new reader shares the old grabber; for another file, the old grabber (if
	 * the old reader started one) is disposed first. The new reader is always stored.
	 */
	public synchronized static QpVideoFramesReaderJcv getGrabber(final Job j)
			throws Exception {
		final IContext ctx = j.getContext();
		final QpVideoFramesReaderJcv newGrab;
		final QpVideoFramesReaderJcv existingGrab = frameGrabbers.get(ctx);
		if (existingGrab != null) {
			if (j.getInputFile().getReadFileName()
					.equals(existingGrab.getVideoFile())) {
				newGrab = new QpVideoFramesReaderJcv(j,
						existingGrab.getGrabber());
			} else {
				// A reader that never started has no grabber yet.
				if (existingGrab.getGrabber() != null)
					existingGrab.getGrabber().dispose();
				newGrab = new QpVideoFramesReaderJcv(j, null);
			}
		} else {
			newGrab = new QpVideoFramesReaderJcv(j, null);
		}
		frameGrabbers.put(ctx, newGrab);
		return newGrab;
	}

}
