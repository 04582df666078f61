package org.op.video.player;

/**
 * Decides when the player has reached the end of the video and what it does then.
 */
public abstract class EndOfVideoHandling {

	/**
	 * Called when play is clicked while the end is reached.
	 */
	public abstract void handleEndOfVideoClickPlay(VideoPlayerC vpc);

	/**
	 * Called when the end is reached during playback.
	 */
	public abstract void handleEndOfVideoWhilePlaying(VideoPlayerC vpc);

	public abstract boolean isReachedEndOfVideo(VideoPlayerC vpc);
}
