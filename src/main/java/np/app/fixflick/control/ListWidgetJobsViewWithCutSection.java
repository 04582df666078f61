/*
 * A job list row with a two-thumb range slider for the job's first cut section, labels for its
 * start, end and duration, an audio warning, and a thumbnail or mini video player. Updates run
 * both ways: moving a thumb writes start and end frames into the cut section, and changes to those
 * frames or to the job speed move the thumbs and refresh the labels. The isAdjusting flag stops
 * each direction from setting off the other. initRangeSlider needs a job; it detaches from the
 * previous slider and model before attaching to new ones, and the job's data-reset observer runs
 * it again. Subclasses supply the player FXML file and the expected-size display.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobTools;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;

public abstract class ListWidgetJobsViewWithCutSection extends ListWidgetJobsView {

	@FXML
	public HBox							fxHBoxSlider;
	@FXML
	public HBox							fxHboxTnContainer;
	@FXML
	public VBox							fxVbCutSectContainer;
	@FXML
	public Label						fxLbFrom;
	@FXML
	public Label						fxLbTill;
	@FXML
	public Label						fxLblUseFrom;
	@FXML
	public Label						fxLblUseTill;
	@FXML
	public Label						fxLblDuration;
	@FXML
	public Label						fxLblMeta;
	@FXML
	public Label						fxLblAudioWarn;
	/**
	 * Rebuilt on each initRangeSlider call with a range of 0 to the job's frame count, so slider
	 * values match frame indexes one to one.
	 */
	protected RangeSlider				rangeSlide;
	@FXML
	public Hyperlink					fxHyPath;
	@FXML
	public Tooltip						fxTtAudioWarn;
	/**
	 * The job's first cut section while the slider is bound to it, or null when the job has none;
	 * every slider-to-model path returns early on null.
	 */
	protected CutSection				cutSectModel				= null;
	/**
	 * One instance serves the four model properties, so unbind and initRangeSlider can remove it
	 * from each of them by identity.
	 */
	private final NpPropertyListener	modelListener;
	/** Undo and redo give the job new cut section objects; the slider then follows the new first one. */
	private final Delegs.VoidObserver	jobDataResetListener		= new Delegs.VoidObserver() {
		@Override
		public void invoke() {
			initRangeSlider();
		}
	};

	private final ChangeListener<Number>	viewListenerLowVal;

	private final ChangeListener<Number>	viewListenerHighVal;
	/**
	 * Tells the drag-end listener which thumb moved last; each value listener sets it before
	 * writing the model.
	 */
	private boolean							lastClickedThumbWasHighValue	= false;

	/**
	 * Created in updateThumbnail only for video input; while it is null, the From and Till
	 * handlers throw inside their try blocks and do nothing.
	 */
	protected VideoPlayerMiniV			vPlayer;
	/**
	 * Guards against re-entry: true while one direction is writing, so listeners fired by that
	 * write return early.
	 */
	private volatile boolean			isAdjusting					= false;

	public ListWidgetJobsViewWithCutSection(IContext ctx) {
		super(ctx);

		modelListener = new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				updateCutSectUiFromModel();
			}
		};

		viewListenerLowVal = new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				lastClickedThumbWasHighValue = false;
				updateCutSectModelFromUi(lastClickedThumbWasHighValue);
				updateFromTillDurationLabels();
			}
		};
		viewListenerHighVal = new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				lastClickedThumbWasHighValue = true;
				updateCutSectModelFromUi(lastClickedThumbWasHighValue);
				updateFromTillDurationLabels();
			}
		};
	}

	@Override
	protected void bind() {
		super.bind();
		// Registers for data resets so that undo and redo rebuild the slider; unbind removes the
		// same observer.
		if (job != null) {
			job.observersDataReset.add(jobDataResetListener);
		}
		if (job != null && job.getMeta() != null) {
			if (fxLblMeta != null) {
				fxLblMeta.setText(job.getMeta().getMetaInfo());
			}
		}
	}

	@Override
	protected void unbind() {
		super.unbind();
		if (job != null) {
			job.observersDataReset.remove(jobDataResetListener);
		}
		// Removes exactly the four listeners that initRangeSlider attached; the two speed
		// properties belong to the job behind the cut section.
		if (cutSectModel != null) {
			cutSectModel.endFrameProperty().removeListener(modelListener);
			cutSectModel.startFrameProperty().removeListener(modelListener);
			cutSectModel.getJob().getJobParts().getSpeed().enabledProperty().removeListener(modelListener);
			cutSectModel.getJob().getJobParts().getSpeed().speedProperty().removeListener(modelListener);
		}
	}

	@FXML
	public void fxHandleHyFrom() {
		try {
			// From takes the frame before the one shown, clamped at 0: showing frame 10 gives 9,
			// and showing frame 0 gives 0. Any exception leaves the model as it was.
			setFrameProperty(cutSectModel.startFrameProperty(), Math.max(0, vPlayer.getShowingFrameIndex() - 1));
		} catch (Exception e) {}
	}

	@FXML
	public void fxHandleHyPath() {
		// Treats the link text as a local file path and opens its file URI.
		FxBrowser.navigate(getContext(), new File(fxHyPath.getText()).toURI().toString());
	}

	@FXML
	public void fxHandleHyTill() {
		try {
			// Till uses the shown frame as it is, with no offset.
			setFrameProperty(cutSectModel.endFrameProperty(), vPlayer.getShowingFrameIndex());
		} catch (Exception e) {}
	}

	protected VideoPlayerMiniV getNewMiniPlayer(String fxmlFile) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxmlFile);
		VideoPlayerMiniV vpm = (VideoPlayerMiniV) fxrc.controller;
		vpm.setJob(job);

		// If the thumbnail fails to load, the error is logged and the player is still returned,
		// without an image.
		try {
			Image image = job.getThumbnailFiltered().getImage();
			vpm.setImage(image);
		} catch (Exception ex) {
			log(ex);
		}

		return vpm;
	}

	protected abstract String getPlayerFxmlFile();

	/**
	 * The cut section's merged speed is used when both the section and that speed are enabled;
	 * otherwise its own speed part if enabled; otherwise 1.
	 */
	private double getSpeed() {
		CutSection cs = cutSectModel;
		if (cs.isEnabled() && cs.getMergedJobParts().getSpeed().isEnabled()) {
			return cs.getMergedJobParts().getSpeed().getSpeed();
		} else if (cs.getJobParts().getSpeed().isEnabled()) {
			return cs.getJobParts().getSpeed().getSpeed();
		}
		return 1d;
	}

	private void handleThumbDoubleClick(Object source) {
		// The event source is matched by identity against the two thumb nodes; clicks from any
		// other node are ignored.
		if (source == rangeSlide.getHighThumb()) { // set at end
			setPlayerToEndFrame();
		} else if (source == rangeSlide.getLowThumb()) { // set at
																		// start
			setPlayerToStartFrame();
		}
	}

	protected void initRangeSlider() {
		// Detaching first keeps repeated calls, one per data reset, from stacking listeners on the
		// old model or slider.
		if (cutSectModel != null) {
			cutSectModel.endFrameProperty().removeListener(modelListener);
			cutSectModel.startFrameProperty().removeListener(modelListener);
			cutSectModel.getJob().getJobParts().getSpeed().enabledProperty().removeListener(modelListener);
			cutSectModel.getJob().getJobParts().getSpeed().speedProperty().removeListener(modelListener);
		}
		if (rangeSlide != null) {
			rangeSlide.lowValueProperty().removeListener(viewListenerLowVal);
			rangeSlide.highValueProperty().removeListener(viewListenerHighVal);
		}

		if (job != null && job != null) {
			// The new slider replaces the old one in the container and grows to fill the row.
			rangeSlide = initRangeSlider(job.getFramesCount());
			rangeSlide.lowValueProperty().addListener(viewListenerLowVal);
			rangeSlide.highValueProperty().addListener(viewListenerHighVal);

			fxHBoxSlider.getChildren().clear();
			fxHBoxSlider.getChildren().add(rangeSlide);
			HBox.setHgrow(rangeSlide, Priority.ALWAYS);

			// Only the first cut section is edited here; with none, the whole cut-section area is
			// hidden.
			if (job.getCutSections() != null && job.getCutSections().size() > 0) {
				cutSectModel = job.getCutSections().get(0);
				cutSectModel.endFrameProperty().addListener(modelListener);
				cutSectModel.startFrameProperty().addListener(modelListener);
				cutSectModel.getJob().getJobParts().getSpeed().enabledProperty().addListener(modelListener);
				cutSectModel.getJob().getJobParts().getSpeed().speedProperty().addListener(modelListener);

				// Pushes the model's current frames into the newly built slider, which starts at
				// full range.
				updateCutSectUiFromModel();

				fxVbCutSectContainer.setVisible(true);
			} else {
				cutSectModel = null;
				fxVbCutSectContainer.setVisible(false);
			}
		}
	}

	protected RangeSlider initRangeSlider(int totalFrames) {
		isAdjusting = true;
		final RangeSlider rs = new RangeSlider(getContext(), 0, totalFrames, 0, totalFrames);
		EventHandler<MouseEvent> dblClickHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(final MouseEvent mouseEvent) {
				// double mouse click detected!
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					// Only a primary-button double click on a thumb moves the player to that
					// thumb's frame.
					if (mouseEvent.getClickCount() == 2) {
						handleThumbDoubleClick(mouseEvent.getSource());
					}
				}

			}
		};
		// Adding the mouseHandler for double click event:
		rs.getHighThumb().setOnMouseClicked(dblClickHandler);
		rs.getLowThumb().setOnMouseClicked(dblClickHandler);
		// The model is not updated while a thumb is dragged, so the final value is handed on when
		// the drag ends.
		ChangeListener<Boolean> dragEndListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean wasChanging, Boolean isChanging) {
				// Runs only when a drag ends (changing goes from true to false) and writes both
				// frames once.
				if (!isChanging) {
					updateCutSectModelFromUi(lastClickedThumbWasHighValue);
					updateFromTillDurationLabels();
				}
			}
		};
		rs.lowValueChangingProperty().addListener(dragEndListener);
		rs.highValueChangingProperty().addListener(dragEndListener);

		isAdjusting = false;
		// A minimum width of 0 lets the HBox shrink the slider below its preferred width.
		rs.minWidthProperty().set(0);
		return rs;
	}

	private void removeThumbnail() {
		fxHboxTnContainer.getChildren().clear();
	}

	private void setFrameProperty(NpPropertyInteger prop, int frameIdx) {
		// The explicit refresh brings the slider and labels in line with the frame just set from
		// the player.
		prop.set(frameIdx);
		updateCutSectUiFromModel();
	}

	private void setPlayerToEndFrame() {
		vPlayer.goToFrame(cutSectModel.endFrameProperty().get(), true);
	}

	private void setPlayerToStartFrame() {
		vPlayer.goToFrame(cutSectModel.startFrameProperty().get(), true);
	}

	@Override
	protected void show() {
		if (job != null) {

			showHideLblAudioWarn();
		}
	}

	private void showHideLblAudioWarn() {
		try {
			// Hidden first, so it shows only when the audio stream cannot be decoded; the #CODEC#
			// placeholder becomes the upper-cased decoder format. Any exception, such as missing
			// audio info, leaves it hidden.
			fxLblAudioWarn.setVisible(false);
			AudioStreamInfo audio = job.getVideoInfo().getAudio();
			if (!audio.isDecodable()) {
				fxTtAudioWarn.setText(JavaApplication.getLabel("audiowarn").replace("#CODEC#", audio.getDecoderFormat().toUpperCase())); //$NON-NLS-1$
				fxLblAudioWarn.setVisible(true);
			}
		} catch (Exception e) {}

	}

	@SuppressWarnings("unused")
	private void startAnimation() {
		AnimationTimer redrawSectionLoop = new AnimationTimer() {
			@Override
			public void handle(long now) {
			}
		};
		redrawSectionLoop.start();

	}

	private void updateCutSectModelFromUi(boolean tooltipforHighVal) {
		// Returns during another update, when there is no cut section, or while the slider reports
		// it is adjusting, which includes drags; the drag-end listener then writes the final
		// values.
		if (isAdjusting || null == cutSectModel || rangeSlide.isAdjusting()) {

			return;
		}

		// Open popovers are closed before the model changes.
		PopOverCreator.getInstance(getContext()).closeAllPops();
		isAdjusting = true;

		double max = rangeSlide.getMax();
		double totalFrames = job.getFramesCount();
		// With 300 frames and max 300, a low value of 74.6 gives round(74.6 / 300 * 300) = 75.
		int lval = (int) Math.round(rangeSlide.getLowValue() / max * totalFrames);
		int hval = (int) Math.round(rangeSlide.getHighValue() / max * totalFrames);

		cutSectModel.setStartFrame(lval);
		cutSectModel.setEndFrame(hval);
		// Any slider change turns the cut section on.
		cutSectModel.setEnabled(true);
		isAdjusting = false;
		updateExpectedSizeUi();
	}

	protected void updateCutSectUiFromModel() {
		if (isAdjusting || cutSectModel == null) {

			return;
		}

		isAdjusting = true;
		// The reverse mapping of the slider-to-model one: with 300 frames and max 300, start frame
		// 75 puts the low thumb at 75.0.
		double max = rangeSlide.getMax();
		double totalFrames = job.getFramesCount();
		double lval = 0;
		if (cutSectModel != null) {
			lval = cutSectModel.startFrameProperty().get() / totalFrames * max;
		}
		double hval = 0;
		if (cutSectModel != null) {
			hval = cutSectModel.endFrameProperty().get() / totalFrames * max;
		}
		rangeSlide.setHighValue(hval);
		rangeSlide.setLowValue(lval);
		updateFromTillDurationLabels();
		updateExpectedSizeUi();
		isAdjusting = false;
	}

	private void updateDurationLabel() {
		if (fxLblDuration != null) {
			double speed = getSpeed();
			int startFrame = cutSectModel.startFrameProperty().get();
			int endFrame = cutSectModel.endFrameProperty().get();
			Job j = cutSectModel.getJob();
			// The duration is the difference of the two frame time stamps divided by the speed:
			// 10000 ms at speed 2 gives 5000 ms. A speed other than 1 is appended after " @ x".
			int durationMs = (int) (QpVideoFramesReader.getMsTimeStamp(endFrame, j) - QpVideoFramesReader.getMsTimeStamp(startFrame, j));
			durationMs = (int) (durationMs / speed);
			String duration = new StringTools(getContext()).getMsToTimeStringReadable(durationMs);
			if (speed != 1d) {
				duration += " @ "; //$NON-NLS-1$
				duration += "x" + new StringTools(getContext()).toString(speed, 2); //$NON-NLS-1$
			}

			fxLblDuration.setText(duration);
		}

	}

	protected abstract void updateExpectedSizeUi();

	private void updateFromTillDurationLabels() {
		if (null != cutSectModel) {
			Job j = job;
			JobTools jt = new JobTools(getContext());
			String str = jt.getTimeString(cutSectModel.startFrameProperty().get(), j, true);
			fxLbFrom.setText(str);
			str = jt.getTimeString(cutSectModel.endFrameProperty().get(), j, true);
			str += " (T - "; //$NON-NLS-1$
			// The till label shows the end time, then the time from that frame to the end of the
			// video.
			str += jt.getTimeStringTMinusEnd(cutSectModel.endFrameProperty().get(), j, false);
			str += ")"; //$NON-NLS-1$
			fxLbTill.setText(str);

			updateDurationLabel();
		}

	}

	@Override
	public void updateThumbnail() {
		// Skipped while the jobs view is hidden, so no player is built for rows that are not on
		// screen.
		if (!jobsView.isShowing) {
			return;
		}
		removeThumbnail();

		if (job == null) {
			return;
		}
		// Image input gets a fixed 200 by 140 image view; other input gets a new mini player.
		if (job.getInputFile().isImage()) {
			Image img = getImage();
			ImageView im = FxTools.getInstance(getContext()).getImageView(img, 200, 140);
			fxHboxTnContainer.getChildren().add(im);

		} else {
			VideoPlayerC vpc = VideoPlayerC.getInstance(getContext());
			// The shared player controller's state is read before the old player leaves the
			// container. If it was driving a mini player for this same job, the new player takes
			// over with the same playing state.
			boolean vpcHasThisJob = vpc.getUi() instanceof VideoPlayerMiniV && vpc.getJob() == job;
			boolean vpcIsPlaying = vpc.isPlaying();

			vPlayer = getNewMiniPlayer(getPlayerFxmlFile());
			vPlayer.updateSliderFromJob();

			Image img = getImage();
			vPlayer.setImage(img);
			if (vpcHasThisJob) {
				vpc.setUi(vPlayer);
				vpc.setPlaying(vPlayer, vpcIsPlaying, false);
			}
			fxHboxTnContainer.getChildren().add(vPlayer.fxRootPane);
		}

	}

}
