/*
 * Default end-of-video policy: pressing play at the end rewinds to frame 0, reaching the end while
 * playing stops playback, and the end is the last frame of the job.
 */
package org.op.video.player;

public class EndOfVideoHandlingDefault extends EndOfVideoHandling {

	@Override
	public void handleEndOfVideoClickPlay(final VideoPlayerC vpc) {
		vpc.setShowFrameIndex(vpc.getUi(), 0, false);
	}

	@Override
	public void handleEndOfVideoWhilePlaying(final VideoPlayerC vpc) {
		vpc.stop();
	}

	@Override
	public boolean isReachedEndOfVideo(final VideoPlayerC vpc) {
		try {
			final int framescount = vpc.getJob().getFramesCount();
			// A frame count of zero never reports the end, and any exception while reading the job
			// counts as the end.
			return framescount > 0
					&&
					  vpc.getShowFrameIndex() >= framescount - 1
			;
			} catch (Exception ex){
				return true;
			}
	}

}
