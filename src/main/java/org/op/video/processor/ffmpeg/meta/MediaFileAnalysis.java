/*
 * Reads a file's duration through VideoMetaReader, and returns 0 instead of throwing when reading
 * fails or yields no info.
 */
package org.op.video.processor.ffmpeg.meta;

import org.op.tools.app.IContext;

public class MediaFileAnalysis {
	
	public MediaFileAnalysis() {
	}

	public long getDuration(IContext ctx, String file) {
		try {
			VideoMetaReader fmp = new VideoMetaReader(ctx);
			VideoInfo mi = fmp.getInfoSilent(null, file, null, null);
			return mi.getDuration();
		} catch (Exception ex) {
			return 0;
		}
	}
	

}
