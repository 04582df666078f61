/*
 * Loops playback inside the job's first cut section. The end check fires near that section's end
 * frame or at the last frame of the video. At that point playback either jumps back to the
 * section's first frame after its skipped frames or, with bounce on, runs backwards until the
 * section start.
 */
package org.op.video.player;

import org.op.video.job.CutSection;

public class EndOfVideoHandlingLoopFirstSection extends EndOfVideoHandling {

	protected CutSection getJobFirstCutSection(final VideoPlayerC vpc) {
		try {
			return vpc.getJob().getCutSections().get(0);
		} catch (Exception ex) {
			return null;
		}
	}

	protected void goToFirstFrameInSection(final VideoPlayerC vpc) {
		try {
			final CutSection jfc = getJobFirstCutSection(vpc);
			// For example, start 100 with 5 skipped frames targets 105; a null section throws
			// here, and the empty catch swallows it.
			final int gotoframe = jfc.getStartFrame() + jfc.getSkippedFrames();
			// Stops playback first if the target frame is not cached yet.
			if (!vpc.getVfb().getFramesCache().hasFrameInCache(gotoframe)) {
					vpc.stop();
			}
			
			if (gotoframe!=vpc.getShowFrameIndex()) {
				vpc.setShowFrameIndex(vpc.getUi(), gotoframe, false);
				vpc.setPlaying(vpc.getUi(),true,true);
			}else{
				vpc.setPlaying(vpc.getUi(),false,true);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void handleEndOfVideoClickPlay(final VideoPlayerC vpc) {
		goToFirstFrameInSection(vpc);
	}

	@Override
	public void handleEndOfVideoWhilePlaying(final VideoPlayerC vpc) {
		if (vpc.getJob().getOutputSettings().isBounce()) {
			vpc.setPlayBackwards(true);
		} else {
			goToFirstFrameInSection(vpc);
		}
	}

	@Override
	public boolean isReachedEndOfVideo(final VideoPlayerC vpc) {
		if (vpc.isPlayingBackwards()){
			CutSection fcs=getJobFirstCutSection(vpc);
			// Once reverse play reaches the section start, it switches back to forward but still
			// reports no end this time.
			if (vpc.getShowFrameIndex()<=fcs.getStartFrame()){
				vpc.setPlayBackwards(false);
			}
			return false;
		}
		try {
			final int startplay =vpc.getUserRequestedStartPlayFrameIndex();
			final CutSection fcs = getJobFirstCutSection(vpc);
			if (fcs==null) return vpc.getShowFrameIndex() >= vpc.getJob().getFramesCount() - 1;
			// The && binds tighter than the ||. It is true when playback began at or before the
			// section end and the frame is within four of it (end 200 fires at 196), or at the
			// last video frame.
			boolean b =
					 startplay<=fcs.getEndFrame() //if sequence is inside this first section
				&& vpc.getShowFrameIndex() >= fcs.getEndFrame() - 4
						||vpc.getShowFrameIndex() >= vpc.getJob().getFramesCount() - 1 //without cutsections, just end of video
				;
			return b;
		} catch (Exception ex) {
			return true;
		}
	}

}
