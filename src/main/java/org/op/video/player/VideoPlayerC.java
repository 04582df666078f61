/*
 * Drives playback of a job's video frames for one view, with one controller per context. A JavaFX
 * AnimationTimer calls timerShowNextFrame on each pulse, which is locked on syncPlayObj just as
 * setUi is. That method takes the frame at showFrameIndex from the frames cache, hands it to the
 * view and advances the index. When a frame is missing, buffering restarts around the index, and
 * the cache's add observer resumes display once the awaited frame arrives. Audio is paused while
 * buffering, restarted on the next shown frame and re-seeked at intervals. Public calls coming
 * from a view other than the attached one are ignored.
 */
package org.op.video.player;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

public class VideoPlayerC extends ContextOwner
{

	/**
	 * In syncVideoAudio this sets the seek period as 10 times the truncated fps, counted in timer
	 * ticks; at 25 fps that is every 250 ticks.
	 */
	private static final int AUDIO_SYNC_SECONDS = 10;
	private static final int INTERVAL_SHOWLAG_MS = -200;
	/**
	 * This is the lateness threshold for mustHandleLag: a sleep value of -1500 or lower means
	 * playback is at least 1.5 s behind.
	 */
	private static final int INTERVAL_TEMPPAUSE_MS = -1500;
	/**
	 * Milliseconds the calling thread sleeps during a temporary pause.
	 */
	private static final int INTERVAL_TEMPPAUSE_LENGTH_MS = 3000;
	/**
	 * Keyed by IContext, so each context gets its own controller.
	 */
	private static final SingletonsPerContext<VideoPlayerC> theInstances = new SingletonsPerContext<>();

	/**
	 * Lazily creates the context's controller; the synchronization keeps two callers from building
	 * two instances.
	 */
	public static synchronized VideoPlayerC getInstance(IContext ctx)
	{
		if (null == theInstances.get(ctx)) theInstances.put(ctx, new VideoPlayerC(ctx));
		return theInstances.get(ctx);
	}

	public static synchronized void setInstance(IContext ctx, VideoPlayerC inst)
	{
		theInstances.put(ctx, inst);
	}

	/**
	 * Each observer is called with the new index every time the private setShowFrameIndex runs.
	 */
	public List<Delegs.IntObserver> observersShowingFrameChanged = new ArrayList<>();

	protected volatile boolean isFiltersRecalcRequired = true;

	protected volatile boolean isRecalculatingFilters = false;
	/**
	 * Runs on a worker thread via updateImage. The flag is cleared before applyFilters, so a
	 * request made during the recalculation sets it again and is caught by the second check below.
	 */
	private final Runnable updateImageRunnable = new Runnable() {@Override public void run()
	{
		try
		{
			if (isFiltersRecalcRequired)
			{
				isFiltersRecalcRequired = false;
				isRecalculatingFilters = true;
				applyFilters();
				isRecalculatingFilters = false;
			}
			// a new recalculation was requested while the filters were applied
			if (isFiltersRecalcRequired)
			{
				// Schedules another pass so that the later request is also applied.
				updateImage();
			}
		}
		catch (Exception ex)
		{
			log(ex);
			// Sets the flag again so that the rescheduled pass recalculates instead of skipping.
			isFiltersRecalcRequired = true;
			updateImage();
		}
		finally
		{
			// Resets the flag even when applyFilters threw.
			isRecalculatingFilters = false;
		}

	}};
	protected volatile boolean isPlaying = false;
	protected volatile boolean disposed = false;
	private volatile boolean firstFrameShown = false;
	protected boolean isPreviewFilters = true;
	protected VideoFramesBuffer videoFramesBuffer;
	private final Object syncPlayObj = new Object();
	private Job job = null;
	/**
	 * Index of the next frame to show. showImage advances it after displaying, so while paused it
	 * points one past the visible frame.
	 */
	private int showFrameIndex = 0;
	private float aspectRatio = 1f;
	private boolean sound = false;
	private VideoPlayerUi ui = null;
	VideoPlayerAudio vpa = null;
	/**
	 * Set when buffering interrupts audio that was playing; thrPlayAudio clears it once audio is
	 * restarted.
	 */
	boolean startAudioOnFirstFrame = false;
	/**
	 * True once showImage has advanced the index past a displayed frame.
	 */
	protected boolean isFramePlayed = false;
	/**
	 * Starts at 1 and is refreshed from the job in setUi.
	 */
	private int jobFramesCount = 1;
	private EndOfVideoHandling endHandling = new EndOfVideoHandlingDefault();
	private final ArrayList<Long> playTimes = new ArrayList<Long>();
	/**
	 * Stays -1 until a user-driven play or seek records an index.
	 */
	private int userRequestedStartPlayFrameIndex = -1;

	AnimationTimer loop = null;
	/**
	 * Millisecond time of the last shown frame, shifted back by that frame's lateness so the frame
	 * cadence holds.
	 */
	long lastPlay = 0;
	int timerShowNextFrameCounter = 0;

	/**
	 * Every public entry point resets this to false; only showImage reads it, to step by -1.
	 */
	private boolean isPlayBackwards = false;

	public List<Delegs.VoidObserver> obsPreviewWidth = new ArrayList<>();

	/**
	 * The buffer must exist before init starts the timer, because each pulse may read it.
	 */
	protected VideoPlayerC(IContext ctx)
	{
		super(ctx);
		videoFramesBuffer = getNewVideoFramesBuffer();

		init();
	}

	/**
	 * Moves the index past the frames skipped at the start of the first cut section. For example,
	 * with start 100, 5 blend frames and index 102, the index becomes 105. Any exception, such as
	 * a missing job or section, leaves the index unchanged.
	 */
	private void adjustShowIndexForSkippedFrames()
	{
		try
		{
			CutSection fcs = job.getCutSections().get(0);
			int skippedFrames = job.getOutputSettings().getNumberOfBlendFramesForSeamlessLoop(true);
			if (showFrameIndex >= fcs.getStartFrame() && showFrameIndex <= fcs.getStartFrame() + skippedFrames) showFrameIndex = fcs.getStartFrame() + skippedFrames;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Re-renders the current frame: it clears the cache, steps back one frame if one was already
	 * displayed, and clears firstFrameShown so that showNextFrame passes its paused guard and
	 * either shows the frame or starts buffering.
	 */
	public void applyFilters()
	{
		setPlayBackwards(false);

		if (videoFramesBuffer == null || videoFramesBuffer.getFramesCache() == null)
		{
			return;
		}

		seekAudio();
		setVolume();
		videoFramesBuffer.getFramesCache().clear();
		if (isFramePlayed)
		{
			setShowFrameIndex(showFrameIndex - 1);
			isFramePlayed = false;
		}
		setFirstFrameShown(getUi(), false);
		showNextFrame(ui, false);
	}

	public void dispose()
	{
		disposed = true;
		if (loop != null) loop.stop();
		if (vpa != null) vpa.dispose();
		if (videoFramesBuffer != null)
		{
			videoFramesBuffer.stop();
			videoFramesBuffer.dispose();
		}
	}

	/**
	 * The height is derived from the width and the original aspect ratio; for example, width 640
	 * at ratio 1.6 gives 400. A missing view or job yields 0.
	 */
	public int getBufferFrameCapacity()
	{
		try
		{
			int width = ui.getPrefVideoWidth();
			return FramesCache.getCapacity(width, (int) (width / job.getOriginalAspectRatio()));
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Falls back to 25 when the job is missing or throws. Output fps replaces source fps only when
	 * speed adjustment is asked for and filter preview is on.
	 */
	public double getFps(boolean speedAdjustment)
	{
		double jobfps = 25;
		try
		{
			jobfps = job.getFps();
			if (speedAdjustment && isPreviewFilters) jobfps = job.getOutputSettings().getOutFps();
		}
		catch (Exception e)
		{
		}
		return jobfps;
	}

	/**
	 * Milliseconds per frame, computed as 1000 / (fps * speed). For example, 25 fps at speed 2
	 * gives 20. The speed comes only from an enabled speed part of the enabled cut section at the
	 * current index.
	 */
	private int getFrameInterval()
	{
		if (job != null)
		{
			double speed = 1;

			if (job.isChangeSpeed(true))
			{
				CutSection cs = job.getCutSections().getEnabledCutSectionAtFrameIndex(showFrameIndex);
				if (cs != null)
				{
					JobParts mjp = cs.getMergedJobParts();
					if (mjp != null && mjp.getSpeed().isEnabled()) speed = mjp.getSpeed().getSpeed();
				}
			}

			return (int) (1000 / (job.getFps() * speed));
		}
		return 100;
	}

	public Job getJob()
	{
		return job;
	}

	public int getJobFramesCount()
	{
		return jobFramesCount;
	}

	protected VideoFramesBuffer getNewVideoFramesBuffer()
	{
		return VideoFramesBuffer.getNew(getContext());
	}

	/**
	 * May return null or throw FramesCacheException when the frame is not cached. The view is told
	 * to resize whenever the frame's aspect ratio differs from the last one seen.
	 */
	private PlayerShowingImageSet getNextFrame() throws FramesCacheException
	{
		setVolume();

		FramesCache fc = videoFramesBuffer.getFramesCache();
		PlayerShowingImageSet tm = fc.getFrame(showFrameIndex);

		if (tm != null && tm.getOriginal() != null)
		{
			float aspect = (float) (tm.getOriginal().getImg().getWidth() / tm.getOriginal().getImg().getHeight());
			if (!MathTools.equals(aspectRatio, aspect))
			{
				aspectRatio = aspect;
				if (ui != null) ui.handlePlayerResized();
			}
		}

		return tm;
	}

	public int getShowFrameIndex()
	{
		return showFrameIndex;
	}

	public VideoPlayerUi getUi()
	{
		return ui;
	}

	public int getUserRequestedStartPlayFrameIndex()
	{
		return userRequestedStartPlayFrameIndex;
	}

	public VideoFramesBuffer getVfb()
	{
		return videoFramesBuffer;
	}

	/**
	 * Once extraction ends, aligns audio with the current play state and mute setting.
	 */
	private void handleAudioExtractionFinished()
	{
		vpa.playPause(isPlaying, showFrameIndex);
		setVolume();
	}

	private void handleFrameCacheChange(int min, int max)
	{
		if (ui != null) ui.handleFrameCacheChange(min, max);
	}

	public boolean hasAudio()
	{
		if (vpa != null) return vpa.hasAudioClip();
		return false;
	}

	private void init()
	{
		if (isAnimationTimer())
		{
			loop = new AnimationTimer()
			{

				@Override
				public void handle(long timestamp)
				{
					timerShowNextFrame();
				}
			};
			loop.start();
		}
	}

	/**
	 * Subclasses returning false get no timer, and timerShowNextFrame then returns at once.
	 */
	protected boolean isAnimationTimer()
	{
		return true;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public boolean isPlayingBackwards()
	{
		return isPlayBackwards;
	}

	public boolean isSound()
	{
		return sound;
	}

	/**
	 * True only when the sleep is at or below the threshold, the end has not been reached and at
	 * least one second of frames remains. For example, with 500 frames at 25 fps the index must be
	 * 475 or less.
	 */
	private boolean mustHandleLag(int sleep, int lagThresh)
	{
		boolean moreThanOneSecondToGo = showFrameIndex <= job.getFramesCount() - job.getFps();
		return sleep <= lagThresh && !endHandling.isReachedEndOfVideo(this) && moreThanOneSecondToGo;
	}

	public void seekAudio()
	{
		if (null != vpa) vpa.seek(showFrameIndex);
	}

	public void setEndHandling(EndOfVideoHandling endHandling)
	{
		this.endHandling = endHandling;
	}

	public void setFirstFrameShown(VideoPlayerUi ui, boolean b)
	{
		if (this.ui != ui) return;

		if (firstFrameShown != b) firstFrameShown = b;
	}

	public void setPlayBackwards(boolean isPlayBackwards)
	{
		this.isPlayBackwards = isPlayBackwards;
	}

	public void setPlaying(VideoPlayerUi ui, boolean isPlaying, boolean mayExtractThumbnails)
	{
		setPlaying(ui, isPlaying, false, mayExtractThumbnails);
	}

	/**
	 * Starting play at the end of the video first lets the end handler act. Stopping clears the
	 * recorded play times, then the audio and the view are told the new state.
	 */
	public void setPlaying(VideoPlayerUi ui, boolean isPlaying, boolean fromUserInput, boolean mayExtractThumbnails)
	{
		if (ui != this.ui) return;

		setPlayBackwards(false);

		this.isPlaying = isPlaying;

		if (fromUserInput) userRequestedStartPlayFrameIndex = showFrameIndex;

		if (isPlaying)
		{
			if (endHandling.isReachedEndOfVideo(this))
			{
				endHandling.handleEndOfVideoClickPlay(this);
			}
		}

		if (!isPlaying)
		{
			playTimes.clear();
		}
		if (vpa != null) vpa.playPause(isPlaying, showFrameIndex);

		if (ui != null) ui.setIsPlaying(isPlaying, mayExtractThumbnails);
	}

	public void setPreviewFilters(boolean isPreviewFilters)
	{
		this.isPreviewFilters = isPreviewFilters;
	}

	/**
	 * Filters are reapplied only when the buffer reports a changed width; width observers are
	 * notified in every case.
	 */
	public void setPreviewWidth(VideoPlayerUi vui)
	{
		if (ui == vui)
		{
			int prefVideoWidth = ui.getPrefVideoWidth();
			if (videoFramesBuffer.setVidWidth(prefVideoWidth))
			{
				applyFilters();
			}
			triggerPreviewWidth();
		}
	}

	private void setShowFrameIndex(int i)
	{
		showFrameIndex = i;
		triggerShowingFrameChanged();
	}

	public void setShowFrameIndex(VideoPlayerUi ui, int index, boolean userInput)
	{
		if (this.ui == ui)
		{
			if (userInput) userRequestedStartPlayFrameIndex = index;
			setPlayBackwards(false);
			setShowFrameIndex(index);
		}
	}

	public void setSound(boolean s)
	{
		sound = s;
		setVolume();
	}

	/**
	 * Holds syncPlayObj so that a timer pulse never sees a half-switched view. The old buffer and
	 * audio are disposed and the old view is told to stop. Audio is recreated only if the new view
	 * asks for it. If the job has fewer than one frame, the method returns before the index and
	 * the new buffer are set up.
	 */
	public void setUi(VideoPlayerUi vui)
	{
		try
		{
			synchronized (syncPlayObj)
			{
				if (ui != vui)
				{
					firstFrameShown = false;

					if (videoFramesBuffer != null)
					{
						videoFramesBuffer.stop();
						videoFramesBuffer.dispose();
					}

					if (ui != null)
					{
						ui.setIsPlaying(false, true);
						ui.setIsLoading(false);
					}
					ui = vui;
					if (vpa != null) vpa.dispose();

					if (vui != null && vui.isAudioPlay())
					{
						sound = vui.isAudioPlay();
						vpa = new VideoPlayerAudio(vui.getJob());
						vpa.obsAudioExtraction.add(new Delegs.VoidObserver()
						{
							@Override
							public void invoke()
							{
								handleAudioExtractionFinished();
							}
						});
						vpa.init();
						vpa.setPlaying(isPlaying);
					}
					else
					{
						vpa = null;
					}

					job = ui != null ? ui.getJob() : null;

					if (job != null)
					{
						jobFramesCount = job.getFramesCount();
						if (jobFramesCount < 1) return;

						setPlayBackwards(false);
						setShowFrameIndex(job.getPlayerCurrentFrame());

						// A fresh buffer is created after the index is restored, with its width
						// set before the job.
						videoFramesBuffer = getNewVideoFramesBuffer();

						videoFramesBuffer.setVidWidth(ui.getPrefVideoWidth());

						videoFramesBuffer.setJob(job);
						ui.updateSlider();
					}
				}
				else
				{
					// For the same view, only the job reference is refreshed.
					job = ui.getJob();
				}
			}
		}
		catch (Exception ex)
		{
			log(ex);
		}
	}

	public void setUserRequestedStartPlayeFrameIndex(int userRequestedStartPlayeFrameIndex)
	{
		this.userRequestedStartPlayFrameIndex = userRequestedStartPlayeFrameIndex;
	}

	/**
	 * Audio is muted when previewing a job whose output removes audio; otherwise it follows the
	 * sound flag. The method reads job whenever audio exists.
	 */
	private void setVolume()
	{
		if (vpa != null)
		{
			if (isPreviewFilters && job.getOutputSettings().isRemoveAudio())
			{
				vpa.mute(true, showFrameIndex);
			}
			else if (sound)
			{
				vpa.mute(false, showFrameIndex);
			}
			else
			{
				vpa.mute(true, showFrameIndex);
			}
		}

		if (ui != null) ui.setIsPlayingSound(sound);
	}

	/**
	 * Stores the shown index in the job, then advances by plus or minus one. Past the last frame
	 * it clamps and stops the view; for example, with 100 frames, showing 99 leads to index 100,
	 * which is reset to 99.
	 */
	private void showImage(PlayerShowingImageSet img)
	{
		job.setPlayerCurrentFrame(showFrameIndex);

		int inc = 1;
		if (isPlayBackwards) inc = -1;

		setShowFrameIndex(showFrameIndex + inc);

		isFramePlayed = true;

		setFirstFrameShown(getUi(), true);
		if (showFrameIndex >= jobFramesCount)
		{
			setShowFrameIndex(jobFramesCount - 1);
			if (ui != null) ui.setIsPlaying(false, true);
		}
		if (ui != null)
		{
			ui.updateSlider();
			ui.showImage(img);
		}
	}

	/**
	 * Manual step. While paused it works only if firstFrameShown has been cleared. A missing frame
	 * or an exception starts buffering at the current index.
	 */
	public void showNextFrame(VideoPlayerUi ui, boolean pause)
	{
		if (this.ui != ui) return;

		if (!isPlaying && firstFrameShown) return;

		setPlayBackwards(false);

		if (showFrameIndex < 0) setShowFrameIndex(0);

		{

			if (ui != null) ui.updateSlider();

			if (pause)
			{
				if (ui != null) ui.setIsPlaying(false, true);
				setPlaying(ui, false, true);
			}
			if (endHandling.isReachedEndOfVideo(this))
			{
				endHandling.handleEndOfVideoWhilePlaying(this);
			}
			else
			{
				try
				{
					PlayerShowingImageSet tm = getNextFrame();
					if (tm != null)
					{

						showImage(tm);
					}
					else
					{
						startBuffering(showFrameIndex);
					}
				}
				catch (Exception ex)
				{
					startBuffering(showFrameIndex);
				}
			}
		}
	}

	/**
	 * Subtracts 2 because the index already points past the visible frame. For example, if 10 is
	 * displayed the index is 11, it becomes 9, and showNextFrame shows 9, leaving 10.
	 */
	public void showPrevFrame(VideoPlayerUi ui)
	{
		if (this.ui == ui) {
			setPlayBackwards(false);
			setShowFrameIndex(showFrameIndex - 2);
			setFirstFrameShown(ui, false);
			showNextFrame(ui, true);
		}
	}

	public void startBuffering()
	{
		startBuffering(showFrameIndex);
	}

	/**
	 * Backs off by the view's prefetch count, clamped at 0. With bounce or seamless-loop blending
	 * and the index before the end of the first section, the whole section is buffered, up to its
	 * end frame plus 1, and the index is raised to the section start. The observers are attached
	 * only when buffering actually started.
	 */
	private void startBuffering(int frameIndex)
	{
		startBufferingAudio(frameIndex);
		if (ui != null)
		{
			frameIndex -= ui.getNrFrameToFetchBeforeCurrent();
		}
		frameIndex = Math.max(0, frameIndex);

		firstFrameShown = false;
		if (ui != null) ui.setIsLoading(true);

		if (videoFramesBuffer != null)
		{
			boolean isBuffering = true;

			CutSection fcs = job.getCutSections().get(0);
			boolean beforeEnd = frameIndex < fcs.getEndFrame();
			if (beforeEnd && (job.getOutputSettings().isBounce() || job.getOutputSettings().getNumberOfBlendFramesForSeamlessLoop(true) > 0))
			{
				if (showFrameIndex < fcs.getStartFrame()) showFrameIndex = fcs.getStartFrame();
				isBuffering = videoFramesBuffer.startBuffering(fcs.getStartFrame(), fcs.getEndFrame() + 1);

			}
			else
			{
				isBuffering = videoFramesBuffer.startBuffering(frameIndex);
			}

			if (!isBuffering) return;

			adjustShowIndexForSkippedFrames();
			videoFramesBuffer.getFramesCache().setFrameCacheChangeObserver(new Delegs.IntIntObserver()
			{
				@Override
				public void invoke(int n1, int n2)
				{
					handleFrameCacheChange(n1, n2);
				}
			});
			videoFramesBuffer.getFramesCache().setFrameAddObserver(new Delegs.IntObserver()
			{
				@Override
				public void invoke(int n)
				{
					// Only the frame currently awaited triggers an immediate display step, posted
					// to the JavaFX thread.
					if (n == showFrameIndex)
					{
						Platform.runLater(new Runnable()
						{
							@Override
							public void run()
							{
								timerShowNextFrame();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Remembers that audio was playing so thrPlayAudio can restart it on the next shown frame.
	 */
	private void startBufferingAudio(int frameIndex)
	{
		if (vpa != null)
		{
			if (vpa.isPlaying()) startAudioOnFirstFrame = true;
			vpa.playPause(false, frameIndex);
		}
	}

	public void stop()
	{
		if (null != videoFramesBuffer) videoFramesBuffer.stop();
		setPlaying(ui, false, false);
	}

	/**
	 * The fps is truncated; for example, 29.97 gives 29, so the seek happens every 290 ticks.
	 */
	private void syncVideoAudio()
	{
		int framesInSyncInterval = AUDIO_SYNC_SECONDS * (int) job.getFps();
		if (timerShowNextFrameCounter % framesInSyncInterval == 0) seekAudio();
	}

	/**
	 * When playback is 1.5 s behind and a view is attached, pauses and shows loading for 3 s on
	 * the calling thread, then resumes as user input.
	 */
	protected void tempPauseIfNecessary(int sleep)
	{
		boolean isBigLag = mustHandleLag(sleep, INTERVAL_TEMPPAUSE_MS);

		if (isBigLag && ui != null)
		{
			setPlaying(ui, false, false);
			ui.setIsLoading(true);
			getContext().getTools().threadTools.sleep(INTERVAL_TEMPPAUSE_LENGTH_MS);
			ui.setIsLoading(false);
			setPlaying(ui, true, true, true);
		}
	}

	/**
	 * Called before firstFrameShown is set, so it fires on the first frame after buffering.
	 */
	protected void thrPlayAudio()
	{
		if (startAudioOnFirstFrame && vpa != null && !firstFrameShown)
		{
			vpa.playPause(true, showFrameIndex);
			startAudioOnFirstFrame = false;
		}
	}

	/**
	 * Does nothing when the next frame is not yet due, which is when toolate is negative after the
	 * first frame. Lateness below 20 intervals is carried into lastPlay: with interval 40,
	 * lastPlay 1000 and now 1050, toolate is 10, lastPlay becomes 1040 and the next frame is due
	 * at 1080. Larger lateness is dropped.
	 */
	private void timerShowNextFrame()
	{
		if (job == null || !isAnimationTimer()) return;

		synchronized (syncPlayObj)
		{
			if (!isPlaying && firstFrameShown) return;

			timerShowNextFrameCounter++;

			if (endHandling.isReachedEndOfVideo(this))
			{
				endHandling.handleEndOfVideoWhilePlaying(this);
			}
			else
			{
				long interval = getFrameInterval();
				long now = System.currentTimeMillis();
				long toolate = now - lastPlay - interval;

				if (firstFrameShown && toolate < 0)
				{

				}
				else
				{
					PlayerShowingImageSet img = null;
					try
					{
						img = getNextFrame();
					}
					catch (Exception ex)
					{
						if (!videoFramesBuffer.isFinished() && getUi().allowBuffering())
						{
							startBuffering(showFrameIndex);
						}
					}

					if (img != null)
					{
						if (ui != null) ui.setIsLoading(false);
						thrPlayAudio();
						setFirstFrameShown(getUi(), true);
						showImage(img);
						lastPlay = now;
						if (toolate < 20 * interval)
						{
							lastPlay = lastPlay - toolate;
						}
					}
				}
			}
			// Runs on every unblocked pulse, whether or not a frame was shown.
			syncVideoAudio();
		}
	}

	private void triggerPreviewWidth()
	{
		for (Delegs.VoidObserver obs : obsPreviewWidth)
		{
			if (obs != null) obs.invoke();
		}
	}

	private void triggerShowingFrameChanged()
	{
		for (Delegs.IntObserver obs : observersShowingFrameChanged)
		{
			obs.invoke(showFrameIndex);
		}

	}

	/**
	 * The loading image is hidden first, then the filter work runs off the calling thread.
	 */
	protected void updateImage()
	{
		if (ui != null) ui.hideLoadingImage();

		getContext().getTools().threadTools.runInThread(updateImageRunnable);
	}
}
