/*
 * Plays a job's audio track through a JavaFX MediaPlayer, kept in step with video frames. init
 * reads the audio file on a worker thread, then builds the Media and player on the FX thread. It
 * sets full volume there and notifies every observer in obsAudioExtraction. Until that happens the
 * player is null, so playPause, seek, setRate and setVolume do nothing. dispose stops and frees
 * the player and sets a flag so that a pending init does not create a new player afterwards.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.op.tools.app.ContextOwner;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class VideoPlayerAudioFx extends ContextOwner
{
	Media audioMedia = null;
	MediaPlayer audioPlayer = null;
	public final ArrayList<Delegs.VoidObserver> obsAudioExtraction = new ArrayList<Delegs.VoidObserver>();
	final Job job;
	boolean isPlaying = false;
	/**
	 * Volatile because dispose may run on another thread than the FX runnable that reads it.
	 */
	volatile boolean disposed = false;

	public VideoPlayerAudioFx(Job j)
	{
		super(j.getContext());
		job = j;
	}

	public void dispose()
	{
		disposed = true;
		if (audioPlayer != null)
		{
			audioPlayer.stop();
			audioPlayer.dispose();
			audioPlayer = null;
		}
	}

	public void init()
	{
		FxTools.getInstance(getContext()).runInWorker(
			new Runnable()
			{
				@Override
				public void run()
				{
					final File audioFile = job.getAudioFile();
					Platform.runLater(
						new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// Skips building a player when the job has no audio file or
									// dispose already ran.
									if (null != audioFile && !disposed)
									{
										audioMedia = new Media(audioFile.toURI().toURL().toExternalForm());
										audioPlayer = new MediaPlayer(audioMedia);
										setVolume(1.0);
										triggerAudioExtractionFinished();
									}
								}
								catch (Exception ex)
								{
									log("Audio Error: " + audioFile.getName() + ": " + ex);
									ex.printStackTrace();
								}
							}
						});
				}
			},
			null);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void playPause(boolean play, int frameIndex)
	{
		if (null != audioPlayer)
		{
			if (play)
			{
				try
				{
					// Seeks first so playback starts at the shown frame; any exception leaves
					// isPlaying unchanged.
					seek(frameIndex);
					audioPlayer.play();
					isPlaying = true;
				}
				catch (Exception e)
				{}
			}
			else
			{
				audioPlayer.pause();
				isPlaying = false;
			}
		}
	}

	public void seek(int frameIndex)
	{
		if (audioPlayer != null)
		{
			try
			{
				double frame = frameIndex;
				// The frame is held as a double to avoid integer division: frame 50 at 25 fps
				// gives 1000 * 50 / 25 = 2000 ms.
				Duration d = Duration.millis(1000 *frame / job.getFps());
				audioPlayer.seek(d);
			}
			catch (Exception e)
			{}
		}
	}

	public void setPlaying(boolean isPlaying)
	{
		// Changes only the flag; the player itself is not started or paused.
		this.isPlaying = isPlaying;
	}

	public void setRate(double d)
	{
		if (audioPlayer != null)
		{
			audioPlayer.setRate(d);
		}
	}

	public void setVolume(double v)
	{
		if (audioPlayer != null)
		{
			audioPlayer.setVolume(v);
		}
	}
	private void triggerAudioExtractionFinished()
	{
		for (Delegs.VoidObserver obs : obsAudioExtraction)
		{
			obs.invoke();
		}
	}
}
