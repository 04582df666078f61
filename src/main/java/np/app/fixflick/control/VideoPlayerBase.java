/*
 * Abstract base for FXML-bound video players. It forwards play, slider seeking and frame stepping
 * to the controller vpc and shows image sets handed to showImage on the FX thread. It keeps the
 * slider thumb in step with the shown frame index and builds small filter previews on request. The
 * shown set is kept in currentlyShowing, and its original Mat is released when a different set
 * replaces it. Subclasses supply the play toggle, audio, resizing and label handling.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.player.PlayerShowingImage;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.player.VideoPlayerC;
import org.op.video.player.VideoPlayerUi;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public abstract class VideoPlayerBase extends PlayerAnchorPane implements VideoPlayerUi
{
	@FXML public ImageView fxImgVideo;
	@FXML public Slider fxSlider;
	@FXML public VBox fxVbox;
	@FXML public ScrollPane fxScrollPane;
	@FXML public AnchorPane fxRootPane;

	protected volatile boolean isPlaying = false;
	protected float aspectRatio = 1;
	PlayerShowingImageSet currentlyShowing = null;
	private boolean isPadCropArea = false;
	/**
	 * While true, updateSlider returns early so the thumb the user is dragging is not moved by
	 * playback.
	 */
	private volatile boolean isSliderMousePressed = false;
	/**
	 * Playback state captured at mouse press and restored at release.
	 */
	private boolean isPlayingWhenSliderPressed = false;
	protected final FxCvTools fxcvt = FxCvTools.getInstance(getContext());

	public VideoPlayerBase(IContext ctx)
	{
		super(ctx);
	}


	@Override
	protected void applyFilters()
	{
		vpc.applyFilters();
	}

	protected void attachSafeSliderSkin()
	{}


	@Override
	protected void doUpdateFiltersQuick()
	{
		// Runs only when a quick update was requested, and clears the request first so one request
		// yields one preview.
		if (!isUpdateFiltersQuickNeeded)
		{
			return;
		}
		isUpdateFiltersQuickNeeded = false;
		Image2Process curImg = null;
		Mat prev = null;
		try
		{
			curImg = getCurrentImage();

			// The preview fits a 200 by 200 box, and the same value is used as the padding width.
			final int fit = 200;
			Preview pp = new Preview();
			prev = pp.getPreview(job, curImg, fit, fit);

			final PlayerShowingImage psi = new PlayerShowingImage(getContext(), fxcvt.getImage(prev));
			cvt.release(curImg.getMat());
			cvt.release(prev);
			FxTools.getInstance(getContext()).runInUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Padding is only attempted once an original image exists to measure
						// against.
						if (currentlyShowing != null && currentlyShowing.getOriginal() != null)
						{
							padIfNecessary(psi, fit);
						}
						showFxImageView();
						fxImgVideo.setImage(psi.getImg());
					}
				});
		}
		catch (NullPointerException e)
		{}
		catch (Exception ex)
		{
			// Other exceptions are logged; a NullPointerException, such as when nothing is shown
			// yet, ends the update without a log.
			log(ex);
		}
		finally
		{
			// Frees the Mats on every path, including when getPreview or the image conversion
			// throws.
			cvt.release(prev);
			if (null != curImg)
			{
				cvt.release(curImg.getMat());
			}
		}
	}

	@FXML
	public void fxHandleBtnPlayPause()
	{
		isPlaying = switchIsPlaying();
		vpc.setUi(this);
		vpc.setPlaying(this, isPlaying, true, true);
	}

	@FXML
	public void fxHandleSliderMousePressed()
	{
		isSliderMousePressed = true;
		isPlayingWhenSliderPressed = vpc.isPlaying();
		vpc.setPlaying(this, false, true, true);
	}

	@FXML
	public void fxHandleSliderMouseReleased()
	{
		// Maps the slider position to a frame: max 400, value 100 and 1000 frames give round(100 /
		// 400 * 1000) = 250, then clamped to 0..frames-2.
		int showFrameIndex = (int) Math.round(fxSlider.getValue() / fxSlider.getMax() * job.getFramesCount());
		showFrameIndex = MathTools.clamp(showFrameIndex, 0, job.getFramesCount() - 2);

		vpc.setUi(this);
		// Sets the target index, shows it, and only then restores the play state from press time.
		vpc.setFirstFrameShown(this, false);
		vpc.setShowFrameIndex(this, showFrameIndex, true);
		vpc.showNextFrame(this, true);
		vpc.setPlaying(this, isPlayingWhenSliderPressed, true);
		// Cleared last so updateSlider resumes following playback only after the jump is issued.
		isSliderMousePressed = false;
	}

	public float getAspectRatio()
	{
		return aspectRatio;
	}

	public VideoPlayerC getController()
	{
		return vpc;
	}


	@Override
	public Image2Process getCurrentImage(int fitWidth)
	{
		Mat mat = null;
		try
		{
			// Clones so the returned image owns its Mat and releasing it does not affect the shown
			// set.
			mat = cvt.clone(currentlyShowing.getOriginalMat());
			if (fitWidth > 0)
			{
				// When fitWidth is positive the clone is scaled into a fitWidth square box and the
				// unscaled clone is released.
				Mat res = cvt.resize(mat, cvt.fitIn(mat.size().width, mat.size().height, fitWidth, fitWidth));
				cvt.release(mat);
				mat = res;
			}
			// The frame index is one less than the controller's show index; any exception releases
			// the Mat and yields null.
			return new Image2Process(0, vpc.getShowFrameIndex() - 1, mat, job);
		}
		catch (Exception ex)
		{
			cvt.release(mat);
		}
		return null;
	}

	public double getFps(boolean speedAdjustment)
	{
		return vpc.getFps(speedAdjustment);
	}

	@Override
	public ImageView getImageView()
	{
		return fxImgVideo;
	}

	@Override
	public Job getJob()
	{
		if (job != null)
		{
			return job;
		}
		return null;
	}

	public int getJobFramesCount()
	{
		return vpc.getJobFramesCount();
	}

	@Override
	protected ImageView getMainImageView()
	{
		return fxImgVideo;
	}

	public int getShowingFrameIndex()
	{
		return vpc.getShowFrameIndex();
	}

	private Image getShowingImage()
	{
		PlayerShowingImage psi = null;
		if (null == currentlyShowing)
		{
			return null;
		}
		psi = currentlyShowing.getOriginal();
		if (isPreviewFilters)
		{
			psi= currentlyShowing.getFiltered();
		}
		// Pads using the original image's width, even when the filtered image is returned.
		padIfNecessary(psi, (int)currentlyShowing.getOriginal().getImg().getWidth());
		return psi.getImg();
	}

	public Image getShowingImageOriginal()
	{
		if (null == currentlyShowing)
		{
			return null;
		}
		return currentlyShowing.getOriginal().getImg();
	}

	public Slider getSlider()
	{
		return fxSlider;
	}

	public String getTooltipText(int frameNumber)
	{
		// Frame 50 at 25 fps gives (50 / 25) * 1000 = 2000 ms.
		int ms = (int) (((double) frameNumber / getFps(false)) * 1000);
		String time = new StringTools(getContext()).getMsToTimeStringReadable(ms);
		return time + " (#" + frameNumber + ")";
	}

	public abstract VideoEditor getVideoEditor();

	public void goToFrame(int frameIndex, boolean pause)
	{
		// Clamps to 0..frames count inclusive before jumping.
		int idx = MathTools.clamp(frameIndex, 0, (getJobFramesCount()));
		vpc.setShowFrameIndex(this, idx, false);
		vpc.setFirstFrameShown(this, false);
		vpc.showNextFrame(this, pause);
	}

	@Override
	public abstract void handlePlayerResized();

	protected abstract void hideEditorLoaderImage();

	@FXML
	public void initialize()
	{
		initImageDataProviding();
		attachSafeSliderSkin();
	}

	public boolean isPadCropArea()
	{
		return isPadCropArea;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	private void padIfNecessary(PlayerShowingImage psi, int padWidth)
	{
		try
		{
			if (psi != null)
			{
				// Adds crop padding only when pad-crop is on, the image is not padded yet, the
				// rotate/crop part is enabled and filters are previewed.
				if (isPadCropArea)
				{
					if (!psi.isPaddedCrop())
					{
						FiltersPanel filtersPanel = getVideoEditor().getFiltersPanel();
						JobPartRotate jpRc = filtersPanel.getJobParts().getRotateCrop();
						if (jpRc.isEnabled())
						{
							if (isPreviewFilters)
							{
								psi.addCropPadding(jpRc, padWidth);
							}
						}
					}
				}
			}
		}
		catch (NullPointerException e)
		{}
		catch (Exception ex)
		{
			log(ex);
		}
	}

	public void resume()
	{
		vpc.startBuffering();
	}

	public abstract void seekAudio();

	protected void setImage(PlayerShowingImageSet i)
	{
		if (currentlyShowing != null)
		{
			// Releases the old original Mat only when a different set replaces it, so re-setting
			// the same set, as setPreviewFilters does, keeps it.
			if (currentlyShowing != i)
			{
				currentlyShowing.releaseOrigMat();
			}
		}
		currentlyShowing = i;
		Image im = getShowingImage();
		fxImgVideo.setImage(im);
	}

	@Override
	public final void setIsLoading(final boolean loading)
	{
		Platform.runLater(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (fxImgLoad != null)
					{
						fxImgLoad.setVisible(loading);
					}
				}
			});
	}

	@Override
	public abstract void setIsPlaying(boolean playing, boolean mayExtractThumbnails);

	@Override
	public void setJob(Job j)
	{
		job = j;
	}

	public void setPadCropArea(boolean isPadCropArea)
	{
		this.isPadCropArea = isPadCropArea;
	}

	@Override
	public void setPreviewFilters(boolean isPreview)
	{
		super.setPreviewFilters(isPreview);
		vpc.setPreviewFilters(isPreview);
		// Re-shows the current set so the changed preview choice takes effect immediately.
		setImage(currentlyShowing);
	}

	protected abstract void setVolumeLater();

	protected void showFxImageView()
	{}

	@Override
	public final void showImage(final PlayerShowingImageSet i)
	{
		// Posted to the FX thread because callers may run on other threads.
		Platform.runLater(
			new Runnable()
			{
				@Override
				public void run()
				{
					hideEditorLoaderImage();
					setImage(i);
					updateSlider();
				}
			});
	}

	public void showNextFrame(boolean b)
	{
		// Stepping a frame always pauses playback first.
		vpc.setPlaying(this, false, true);
		vpc.setFirstFrameShown(this, false);
		vpc.showNextFrame(this, b);
	}

	public void showPrevFrame()
	{
		vpc.setPlaying(this, false, true);
		vpc.setFirstFrameShown(this, false);
		vpc.showPrevFrame(this);
	}

	public void stop()
	{
		setIsPlaying(false, false);
		vpc.stop();
	}

	protected abstract boolean switchIsPlaying();

	@Override
	public final void updateSlider()
	{
		if (isSliderMousePressed)
		{
			return;
		}
		Platform.runLater(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Example: frame 250 of 1000 on a 400 pixel wide slider gives round(0.25 *
					// 400) = 100.
					fxSlider.setMax(fxSlider.getWidth());// slider range follows its current pixel width
					int val = (int) Math.round(((double) vpc.getShowFrameIndex() / (double) vpc.getJobFramesCount()) * fxSlider.getMax());
					fxSlider.setValue(val);
					updateTooltipAndLabel();
				}
			});
	}

	protected abstract void updateTooltipAndLabel();
}
