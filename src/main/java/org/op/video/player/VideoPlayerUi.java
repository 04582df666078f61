/*
 * The contract the player uses to query its attached view for the job, the preferred width, the
 * prefetch count and buffering permission, and to notify it of loading, playing, sound, slider,
 * cache-range and image updates.
 */
package org.op.video.player;

import org.op.video.job.Job;

public interface VideoPlayerUi
{
	boolean allowBuffering();

	Job getJob();

	int getNrFrameToFetchBeforeCurrent();

	int getPrefVideoWidth();

	void handleFrameCacheChange(int min, int max);

	void handlePlayerResized();

	void handlePlayingInRealtime(boolean b);

	void hideLoadingImage();

	boolean isAudioPlay();

	void setIsLoading(boolean isloading);

	void setIsPlaying(boolean playing, boolean mayExtractThumbnails);

	void setIsPlayingSound(boolean playingSound);

	void showImage(PlayerShowingImageSet images);

	void updateFilters();

	void updateSlider();

}
