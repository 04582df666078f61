/*
 * Compact preview player with a fixed 200 pixel width and at most 140 pixels of height. A
 * play/pause overlay appears on mouse hover and is centred over the image once. Each shown image
 * is also stored as the job's thumbnail. Buffering is allowed only right after a user click.
 * Pressing play on a job that still needs analysis starts that analysis instead of playing. Most
 * editor, audio and label callbacks are empty.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class VideoPlayerMiniV extends VideoPlayerBase
{
	/**
	 * Hides the inherited field of the same name; code in this class uses this one.
	 */
	protected final FxCvTools fxcvt = FxCvTools.getInstance(getContext());
	@FXML public VBox fxVboxContainer;
	@FXML public ImageView fxImgButton;
	private final Image imgPlay = new Image(AppFace.get().getImageResource("icon-miniplay.png").toExternalForm());
	private final Image imgPause = new Image(AppFace.get().getImageResource("icon-minipause.png").toExternalForm());
	/**
	 * The overlay is sized only once, the first time an image arrives with a positive aspect
	 * ratio.
	 */
	private boolean isButtonOverlayUpdated = false;
	boolean isClicked = false;

	public VideoPlayerMiniV(IContext ctx)
	{
		super(ctx);
	}

	@Override
	public boolean allowBuffering()
	{
		// One-shot: returns true once after a click, then false until the next click.
		if (isClicked)
		{
			isClicked = false;
			return true;
		}
		return false;
	}

	@Override
	public void fxHandleBtnPlayPause()
	{
		isClicked = true;// only buffer, if the button is really clicked by the user
		super.fxHandleBtnPlayPause();
	}

	@FXML
	public void fxHandleMouseEnter()
	{
		if (null != fxVboxContainer)
		{
			fxVboxContainer.setVisible(true);
		}
	}

	@FXML
	public void fxHandleMouseExit()
	{
		if (null != fxVboxContainer)
		{
			fxVboxContainer.setVisible(false);
		}
	}

	@Override
	public int getJobFramesCount()
	{
		try
		{
			return job.getFramesCount();
		}
		catch (Exception ex)
		{
			// Falls back to 1 when the job is missing or throws, so callers dividing by the count
			// get a nonzero value.
			return 1;
		}
	}

	protected float getMaxPlayerHeight()
	{
		return 140f;
	}

	@Override
	public int getNrFrameToFetchBeforeCurrent()
	{
		return 2;
	}

	@Override
	public int getPrefVideoWidth()
	{
		return 200;
	}

	@Override
	public String getTooltipText(int frameNumber)
	{
		int ms = (int) (((double) frameNumber / getFps(false)) * 1000);
		String time = new StringTools(getContext()).getMsToTimeStringReadable(ms);
		return time + " (#" + frameNumber + ")";
	}

	@Override
	public VideoEditor getVideoEditor()
	{
		return null;
	}

	@Override
	public void handleFrameCacheChange(int first, int last)
	{}

	@Override
	public void handlePlayerResized()
	{}

	@Override
	public void handlePlayingInRealtime(boolean isPlayingInRealtime)
	{}

	@Override
	protected void hideEditorLoaderImage()
	{}

	@Override
	public void hideLoadingImage()
	{}

	@Override
	@FXML
	public void initialize()
	{
		setIsLoading(false);
		fxVboxContainer.setVisible(false);
		super.initialize();
	}

	@Override
	public boolean isAudioPlay()
	{
		return false;
	}

	@Override
	public void seekAudio()
	{}

	public void setImage(Image img)
	{
		fxImgVideo.setImage(img);
		updateButtonOverlaySize();
	}

	@Override
	public void setImage(PlayerShowingImageSet tm)
	{
		super.setImage(tm);
		// Every shown image also becomes the job's thumbnail; a failure there is only logged.
		updateJobThumbnail(fxcvt.getMat(tm.getOriginal().getImg()));
		updateButtonOverlaySize();
	}

	@Override
	public void setIsPlaying(final boolean playing, boolean mayExtractThumbnails)
	{
		// Flag and button icon are updated together on the FX thread.
		Platform.runLater(
			new Runnable()
			{
				@Override
				public void run()
				{
					isPlaying = playing;
					if (isPlaying)
					{
						fxImgButton.setImage(imgPause);
					}
					else
					{
						fxImgButton.setImage(imgPlay);
					}
				}
			});
	}

	@Override
	public void setIsPlayingSound(boolean sound)
	{}

	@Override
	public void setJob(Job j)
	{
		super.setJob(job);
		job = j;

		Size origs = job.getOriginalSize();
		// Aspect ratio from the original size, e.g. 1920 by 1080 gives about 1.78.
		aspectRatio = (float) (origs.width / origs.height);
		setMaxWidth();

		// The slider is reset to 0 on a 0..1 range before jumping to the frame stored in the job.
		fxSlider.setMax(1);
		fxSlider.setValue(0);
		goToFrame(j.getPlayerCurrentFrame(), false);
	}

	private void setMaxWidth()
	{
		fxRootPane.setMaxWidth(200);
		fxRootPane.setMaxHeight(getMaxPlayerHeight());
		fxImgVideo.setFitWidth(200);
		fxImgVideo.setFitHeight(getMaxPlayerHeight());
	}

	@Override
	protected void setVolumeLater()
	{}

	@Override
	protected boolean switchIsPlaying()
	{
		// Pressing while playing pauses; otherwise play starts unless the job parts still need
		// analysis.
		if (isPlaying)
		{
			return false;
		}
		else
		{
			boolean play = true;
			final JobParts jps = job.getJobParts();
			if (jps.needsAnalysis())
			{
				final VideoAnalysisRunner analysisRunner = new VideoAnalysisRunner(job);
				// The analysis runs instead of playback; its callback checks the result using the
				// shake setting and the auto-levels colour setting.
				analysisRunner.analyzeVideo(
					new Delegs.BooleanObserver()
					{
						@Override
						public void invoke(boolean result)
						{
							analysisRunner.checkAnalysisResult(jps.getShake().isEnabled(), jps.getColor().isEnabled() && jps.getColor().isAutoLevels());
						}
					});
				play = false;
			}
			return play;
		}
	}

	private void updateButtonOverlaySize()
	{
		if (aspectRatio > 0 && !isButtonOverlayUpdated)
		{
			isButtonOverlayUpdated = true;
			float maxh = getMaxPlayerHeight();
			int w = 200;
			// Aspect 1.0 gives h = 200, above 140, so factor 0.7 makes it 140 by 140 at x 30, y 0;
			// aspect 16/9 gives 200 by 112 at x 0, y 14.
			int h = (int) (200f / aspectRatio);
			float factor = 1f;
			if (h > maxh)
			{
				factor = maxh / (float)h;
			}

			w = (int)(w * factor);
			h = (int)(h * factor);

			fxVboxContainer.setPrefWidth(w);
			fxVboxContainer.setLayoutX((200 - w) / 2);
			fxVboxContainer.setPrefHeight(h);
			fxVboxContainer.setLayoutY((maxh - h) / 2);
		}
	}

	private void updateJobThumbnail(Mat m)
	{
		try
		{
			job.setThumbnail(m);
		}
		catch (Exception e)
		{
			log(e);
		}
	}

	public void updateSliderFromJob()
	{
		// Same mapping as updateSlider but from the job's stored frame, run directly on the
		// calling thread.
		int val = (int) Math.round(((double) job.getPlayerCurrentFrame() / (double) job.getFramesCount()) * fxSlider.getMax());
		fxSlider.setValue(val);
		updateTooltipAndLabel();
	}

	@Override
	protected void updateTooltipAndLabel()
	{}
}
