/*
 * Edits one cut section of a video job, which is a start and end frame range, through a range
 * slider, start, end and delete buttons, an enable checkbox and an optional custom-filters toggle.
 * setVideoEditor must run first: it builds the slider and scales it to the job's frame count.
 * showDetails then attaches a CutSection model. Listeners keep the two sides in step: model
 * changes flow through updateUiFromModel, and slider, checkbox or toggle changes flow through
 * updateModelFromUi. The shared isAdjusting flag stops each direction from re-triggering the
 * other. A popover tooltip shows the start and end times, the duration adjusted by playback speed,
 * and a thumbnail of the frame under the thumb that moved last.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.FxApp;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipTextAndImage;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class VideoEditorCutSection extends ContextOwner {

	public static final int POPDELAY = 50;
	/**
	 * Mutable and static, so it affects every instance; showDetails reads it to show or hide the
	 * custom-filters toggle.
	 */
	public static boolean ALLOW_CUSTOM_FILTERS = true;
	protected VideoEditor vidEditor;
	protected RangeSlider rangeSlide;
	/**
	 * Stays null until showDetails is called; every listener checks for null before reading frames
	 * from it.
	 */
	protected CutSection cutSectModel = null;

	@FXML
	public ToggleButton fxTbCustomFilters;
	@FXML
	public HBox fxHboxRoot;

	@FXML
	public Button fxBtnStart;
	@FXML
	public Button fxBtnEnd;
	@FXML
	public Button fxBtnDel;

	@FXML
	public Label fxLblPopOver;
	@FXML
	public CheckBox fxChkEnabled;

	/**
	 * Attached to the model's skipped-frames, enabled, end-frame and start-frame properties; a
	 * change to any of them reloads the whole UI from the model.
	 */
	protected final NpPropertyListener modelListener;
	/**
	 * These two slider listeners only refresh the tooltip and the skipped-frames bar while a thumb
	 * moves; they do not write the model.
	 */
	protected final ChangeListener<Number> viewListenerLowVal;
	protected final ChangeListener<Number> viewListenerHighVal;

	/**
	 * Set while one side is copying into the other, so listeners fired by those writes return at
	 * once instead of copying back.
	 */
	protected volatile boolean isAdjusting = false;

	protected PopOverTooltipTextAndImage popTooltip;

	/**
	 * it is used to detect whether the updates are caused by the lowThumb or the
	 * highThumb, in order to decide whether to display a tooltip for the end
	 * frame(true) or the start frame position(false)
	 */

	private boolean lastClickedThumbWasHighValue = false;

	/**
	 * Set by the per-thumb value listeners in initRangeSlider and cleared on thumb mouse release,
	 * which then commits the new range to the model in a single call.
	 */
	private boolean valuesChanged = false;
	/**
	 * Shared by the checkbox and the toggle; either change commits the full UI state to the model.
	 */
	private final ChangeListener<Object> viewListener;
	private final EventHandler<MouseEvent> thumbMouseEnterHandler;

	private final EventHandler<MouseEvent> thumbMouseExitHandler;

	/**
	 * Maintained by the thumb enter and exit handlers that bind installs.
	 */
	private boolean isMouseOnThumb = false;
	protected final FxCvTools fxcvt;

	/**
	 * Only listeners are created here; the slider and model stay null until setVideoEditor and
	 * showDetails are called.
	 */
	public VideoEditorCutSection(IContext ctx) {
		super(ctx);

		fxcvt = FxCvTools.getInstance(getContext());
		thumbMouseEnterHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				isMouseOnThumb = true;
			}
		};

		thumbMouseExitHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				isMouseOnThumb = false;
			}
		};

		modelListener = new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				updateUiFromModel();
			}
		};

		viewListenerLowVal = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Records which thumb moved, so that a tooltip shown later displays that thumb's
				// frame.
				lastClickedThumbWasHighValue = false;
				if (cutSectModel != null) {
					double max = rangeSlide.getMax();
					double totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
					// Maps the slider position to a frame index. For example, max 1000, 500 job
					// frames and a value of 250 give round(125.0) = 125. The end frame is taken
					// from the model because only the low thumb moved.
					int lval = (int) Math.round(newValue.doubleValue() / max * totalFrames);
					updateTooltip(false, lval, cutSectModel.endFrameProperty().get());
					updateUiSkippedFrames(lval, cutSectModel.endFrameProperty().get());
				}
			}
		};

		viewListenerHighVal = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				lastClickedThumbWasHighValue = true;
				if (cutSectModel != null) {
					double max = rangeSlide.getMax();
					double totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
					// Same scaling as for the low thumb; here the start frame comes from the
					// model.
					int hval = (int) Math.round(newValue.doubleValue() / max * totalFrames);
					updateTooltip(true, cutSectModel.startFrameProperty().get(), hval);
					updateUiSkippedFrames(cutSectModel.startFrameProperty().get(), hval);
				}
			}
		};

		viewListener = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				updateModelFromUi(lastClickedThumbWasHighValue);
			}
		};

	}

	protected void addRangeSlider() {
		fxHboxRoot.getChildren().add(rangeSlide);
	}

	/**
	 * Requires rangeSlide to exist already, because unbind and this method both use it without a
	 * null check.
	 */
	private void bind() {
		if (null == cutSectModel)
			return;
		cutSectModel.skippedFramesProperty().addListener(modelListener);
		cutSectModel.enabledProperty().addListener(modelListener);
		cutSectModel.endFrameProperty().addListener(modelListener);
		cutSectModel.startFrameProperty().addListener(modelListener);

		rangeSlide.lowValueProperty().addListener(viewListenerLowVal);
		rangeSlide.highValueProperty().addListener(viewListenerHighVal);

		// setOnMouseEntered replaces the thumb handlers installed in initRangeSlider, so after
		// binding, entering a thumb only sets isMouseOnThumb.
		rangeSlide.getLowThumb().setOnMouseEntered(thumbMouseEnterHandler);
		rangeSlide.getHighThumb().setOnMouseEntered(thumbMouseEnterHandler);

		rangeSlide.getLowThumb().setOnMouseExited(thumbMouseExitHandler);
		rangeSlide.getHighThumb().setOnMouseExited(thumbMouseExitHandler);

		// The FXML may not inject the checkbox or the toggle, so each optional control is
		// null-checked.
		if (null != fxChkEnabled)
			fxChkEnabled.selectedProperty().addListener(viewListener);

		if (null != fxTbCustomFilters)
			fxTbCustomFilters.selectedProperty().addListener(viewListener);
	}

	private void enableControls() {
		// With no checkbox, every control stays enabled; the delete button is always enabled,
		// whatever the checkbox state.
		boolean enabled = true;
		if (null != fxChkEnabled)
			enabled = fxChkEnabled.isSelected();

		if (null != fxBtnDel)
			fxBtnDel.setDisable(false);
		fxBtnStart.setDisable(!enabled);
		fxBtnEnd.setDisable(!enabled);

		if (null != fxTbCustomFilters)
			fxTbCustomFilters.setDisable(!enabled);

		rangeSlide.setDisable(!enabled);
	}

	@FXML
	public void fxHandleBtnDel() {
		vidEditor.removeCutSection(cutSectModel);
	}

	@FXML
	public void fxHandleBtnEnd() {
		setEndFrameToPlayerCurrent();
	}

	@FXML
	public void fxHandleBtnStart() {
		setStartFrameToPlayerCurrent();
	}

	@FXML
	public void fxHandleChkEnabled() {
		PopOverCreator.getInstance(getContext()).closeAllPops();
	}

	@FXML
	public void fxHandleKeyPressed(KeyEvent ke) {
	}

	@FXML
	public void fxHandleTbCustomFilters() {
		PopOverCreator.getInstance(getContext()).closeAllPops();
		boolean selected = fxTbCustomFilters.isSelected();
		// Whether this section merges its own job parts with the job follows the toggle; when it
		// is turned on, the filters panel opens and the player is moved into the section.
		cutSectModel.setMergeOwnJobPartsWithJob(selected);
		if (selected) {
			showFiltersPanel();
			playerSeek();
		}
	}

	public CutSection getCutSection() {
		return cutSectModel;
	}

	private double getSpeed() {
		// Uses the merged job parts' speed when the section is enabled and that speed is enabled;
		// otherwise uses its own job parts' speed when enabled; otherwise 1.
		CutSection cs = cutSectModel;
		if (cs.isEnabled()) {
			if (cs.getMergedJobParts().getSpeed().isEnabled())
				return cs.getMergedJobParts().getSpeed().getSpeed();
		}

		if (cs.getJobParts().getSpeed().isEnabled())
			return cs.getJobParts().getSpeed().getSpeed();

		return 1;
	}

	/**
	 * the control used as a reference for displaying the tooltip popup
	 */
	protected Control getToolTipAnchorControl() {
		return fxLblPopOver;
	}

	private void handleThumbDoubleClick(Object source) {
		// Compares by reference to tell which thumb received the double click.
		if (source == rangeSlide.getHighThumb())
			setPlayerToEndFrame();
		else if (source == rangeSlide.getLowThumb())
			setPlayerToStartFrame();
	}

	private RangeSlider initRangeSlider(int totalFrames) {
		// Raised during setup so that listeners fired while the slider is being built cannot write
		// the model.
		isAdjusting = true;
		RangeSlider rs = new RangeSlider(getContext(), 0, totalFrames, 10, totalFrames);

		// ////
		// handle a double mouse click on the lowerValue / higherValue thumbs
		// in order to move the player to the corresponding frame
		// ////
		EventHandler<MouseEvent> dblClickHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Only a primary-button double click moves the player; single clicks and other
				// buttons are ignored.
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					if (mouseEvent.getClickCount() == 2) {
						handleThumbDoubleClick(mouseEvent.getSource());
					}
				}
			}
		};
		rs.getHighThumb().setOnMouseClicked(dblClickHandler);
		rs.getLowThumb().setOnMouseClicked(dblClickHandler);

		try {
			// Sharing the player slider's maximum puts both sliders on the same scale; if binding
			// fails, the error is logged and the slider keeps the max it was constructed with.
			rs.maxProperty().bind(((VideoPlayerV) vidEditor.getPlayer()).getSlider().maxProperty());
		} catch (Exception ex) {
			log(ex);
		}

		// When the scale changes, the model's frames are projected again so the thumbs keep
		// marking the same frames.
		rs.maxProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateUiFromModel();
			}
		});

		// Commits only if the drag actually changed a value; the argument selects the thumb whose
		// tooltip is shown.
		rs.getLowThumb().setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (valuesChanged) {
					valuesChanged = false;
					updateModelFromUi(false);
				}
			}
		});
		rs.getHighThumb().setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (valuesChanged) {
					valuesChanged = false;
					updateModelFromUi(true);
				}
			}
		});

		popTooltip = new PopOverTooltipTextAndImage(getContext(), getToolTipAnchorControl(),
				PopOver.ArrowLocation.BOTTOM_CENTER);
		popTooltip.setShowOffset(-15);
		// Just before the popover appears, its text and image are rebuilt for the thumb that moved
		// last.
		popTooltip.setRunBeforeShow(new Runnable() {
			@Override
			public void run() {
				updateTooltipBeforeShowing();
			}
		});

		rs.setMinWidth(1);

		rs.getLowThumb().setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				try {
					updateTooltipLowVal();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		rs.getHighThumb().setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				try {
					updateTooltipHighVal();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Entering the slider closes all other popovers before this tooltip reacts to the mouse.
		EventHandler<MouseEvent> mouseEnteredHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				try {
					PopOverCreator.getInstance(getContext()).closeAllPops();
					popTooltip.setNodeToPressWhenClosing(rs.getLowThumb());
					popTooltip.handleMouseEntered();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		rs.setOnMouseEntered(mouseEnteredHandler);

		EventHandler<MouseEvent> mouseExitHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				popTooltip.handleMouseExited();
			}
		};
		rs.setOnMouseExited(mouseExitHandler);

		// Marks a pending commit for the next mouse release, and updates the tooltip and bar from
		// the model's current frames.
		ChangeListener<Number> listValueChangeLowVal = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				valuesChanged = true;
				updateTooltipLowVal();
				updateUiSkippedFrames();
			}
		};

		ChangeListener<Number> listValueChangeHighVal = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				valuesChanged = true;
				updateTooltipHighVal();
				updateUiSkippedFrames();
			}
		};

		rs.highValueProperty().addListener(listValueChangeHighVal);
		rs.lowValueProperty().addListener(listValueChangeLowVal);

		// Cleared once setup is done, so later user changes can reach the model.
		isAdjusting = false;
		rs.minWidthProperty().set(0);
		return rs;
	}

	boolean isMouseOnThumb() {
		return isMouseOnThumb;
	}

	/**
	 * sets the player to a frame in the current cutSection if it is outside
	 * 
	 */
	private void playerSeek() {
		// Does nothing until both the editor and a model are attached.
		if (vidEditor == null || vidEditor.getPlayer() == null || cutSectModel == null) {
			return;
		}

		VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
		// Playback is paused before the frame check, so the frame read next does not change.
		player.setIsPlaying(false, true);
		int playerFrame = player.getShowingFrameIndex();
		CutSection cs = cutSectModel;
		// The test is inclusive at both ends; for a section from 100 to 200 and a player at frame
		// 50, the player jumps to 102.
		if (playerFrame < cs.getStartFrame() || playerFrame > cs.getEndFrame()) {
			player.goToFrame(cs.getStartFrame() + 2, false);
		}
	}

	public void refreshUi() {
		// Runs later on the JavaFX application thread, so this may be called from other threads;
		// any exception is discarded.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					updateUiFromModel();
				} catch (Exception ex) {
				}
			}
		});
	}

	private void setEndFrameToPlayerCurrent() {
		int i = ((VideoPlayerV) vidEditor.getPlayer()).getShowingFrameIndex();
		// Uses the frame before the one shown, never below 0: showing 37 stores 36, and showing 0
		// stores 0.
		i = Math.max(0, i - 1);
		cutSectModel.endFrameProperty().set(i);
	}

	void setMouseOnThumb(boolean isMouseOnThumb) {
		this.isMouseOnThumb = isMouseOnThumb;
	}

	protected void setPlayerToEndFrame() {
		int endframe = cutSectModel.endFrameProperty().get();
		// Mirrors the minus-one offset used when setting the end, so end frame 50 seeks to 49; an
		// end frame of 0 stays 0.
		if (endframe > 0) {
			endframe--;
		}
		((VideoPlayerV) vidEditor.getPlayer()).goToFrame(endframe, true);
	}

	private void setPlayerToStartFrame() {
		((VideoPlayerV) vidEditor.getPlayer()).goToFrame(cutSectModel.startFrameProperty().get(), true);
	}

	private void setStartFrameToPlayerCurrent() {
		int i = ((VideoPlayerV) vidEditor.getPlayer()).getShowingFrameIndex();
		i = Math.max(0, i - 1);
		cutSectModel.startFrameProperty().set(i);
	}

	public void setVideoEditor(VideoEditor vidEditor) {
		// Must be called before showDetails, because bind, unbind and updateUiFromModel all use
		// the slider created here.
		this.vidEditor = vidEditor;
		int totalFrames = vidEditor.getJob().getFramesCount();
		rangeSlide = initRangeSlider(totalFrames);
		addRangeSlider();
		HBox.setHgrow(rangeSlide, Priority.ALWAYS);
	}

	public void showDetails(CutSection csm) {
		// Detaches from the previous model first, so its property changes no longer drive this
		// view.
		unbind();
		cutSectModel = csm;
		// Copies the model into the UI before the listeners are attached, so filling the controls
		// commits nothing back.
		updateUiFromModel();

		if (null != fxTbCustomFilters)
			fxTbCustomFilters.setVisible(ALLOW_CUSTOM_FILTERS);

		IAppFeatures feat = ((FxApp) getContext().getApp()).getFace().getFeatures();
		// Without the "filterspersection" feature, the toggle is removed from the scene; the field
		// still refers to it, so bind still attaches a listener to it.
		if (!feat.hasFeature("filterspersection"))
			FxTools.getInstance(getContext()).removeNodeFromParent(fxTbCustomFilters);

		bind();
	}

	private void showFiltersPanel() {
		FiltersPanelPopup.show(cutSectModel, vidEditor);
	}

	private void unbind() {
		if (null != cutSectModel) {
			cutSectModel.skippedFramesProperty().removeListener(modelListener);
			cutSectModel.enabledProperty().removeListener(modelListener);
			cutSectModel.endFrameProperty().removeListener(modelListener);
			cutSectModel.startFrameProperty().removeListener(modelListener);
		}
		rangeSlide.lowValueProperty().removeListener(viewListenerLowVal);
		rangeSlide.highValueProperty().removeListener(viewListenerHighVal);
		if (null != fxChkEnabled)
			fxChkEnabled.selectedProperty().removeListener(viewListener);
		if (null != fxTbCustomFilters)
			fxTbCustomFilters.selectedProperty().removeListener(viewListener);
	}

	private void updateExpectedSizeUi() {
		vidEditor.getFiltersPanel().getListOutHelper().updateExpectedSize();
	}

	private void updateModelFromUi(boolean tooltipforHighVal) {
		// Also skipped while the slider reports it is adjusting, which defers the commit until the
		// thumb is released.
		if (isAdjusting || null == cutSectModel || rangeSlide.isAdjusting())
			return;
		PopOverCreator.getInstance(getContext()).closeAllPops();
		// Each model write below fires modelListener; with this flag set, updateUiFromModel
		// returns early instead of moving the thumbs.
		isAdjusting = true;
		double max = rangeSlide.getMax();

		double totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();

		int lval = (int) Math.round(rangeSlide.getLowValue() / max * totalFrames);
		// Both thumbs are converted with the same scale as the value listeners, so positions read
		// back from the model round-trip to the same frames.
		int hval = (int) Math.round(rangeSlide.getHighValue() / max * totalFrames);

		cutSectModel.startFrameProperty().set(lval);
		cutSectModel.endFrameProperty().set(hval);
		// With no checkbox, the section counts as enabled.
		boolean sectionEnabled = (fxChkEnabled == null) || fxChkEnabled.isSelected();
		cutSectModel.enabledProperty().set(sectionEnabled);
		updateTooltip(tooltipforHighVal);
		updatePlayerShowingFrame();
		// Cleared before the follow-up UI refreshes, so those refreshes run their own guarded
		// logic normally.
		isAdjusting = false;
		enableControls();
		updateExpectedSizeUi();
		updateUiSkippedFrames();
		vidEditor.updateExportOor();
	}

	private void updatePlayerShowingFrame() {
		// The filter cache and frame preview are refreshed only when the section merges its own
		// job parts.
		if (vidEditor != null && cutSectModel.isMergeOwnJobPartsWithJob()) {
			vidEditor.updateFilterCacheAndShowCurrentFrameDelayed();
		}
	}

	private void updateTooltip(boolean updateHighVal) {
		if (cutSectModel != null) {
			updateTooltip(updateHighVal, cutSectModel.startFrameProperty().get(),
					cutSectModel.endFrameProperty().get());
			updateUiSkippedFrames();
		}
	}

	private void updateTooltip(boolean updateHighVal, int startFrame, int endFrame) {
		// Any exception from building the text or image is discarded, leaving the tooltip as it
		// was.
		try {
			updateTooltipText(startFrame, endFrame);
			updateTooltipImage(startFrame, endFrame, updateHighVal);
		} catch (Exception ex) {
		}
	}

	private void updateTooltipBeforeShowing() {
		updateTooltip(lastClickedThumbWasHighValue);
	}

	private void updateTooltipHighVal() {
		updateTooltip(true);
	}

	/**
	 * gets the job's video thumbnail at the start or end frame and updates the
	 * tooltip image
	 */
	private void updateTooltipImage(int startFrame, int endFrame, boolean updateHighVal) {
		VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
		vidEditor.startExtractVideoThumbnails();

		Job j = vidEditor.getJob();
		long playMs = 0;
		if (updateHighVal) {
			// Converts a frame to a time with the player's fps; frame 90 at 30 fps gives 3000 ms.
			playMs = (long) ((double) endFrame / player.getFps(false) * 1000.0);
		} else {
			playMs = (long) ((double) startFrame / player.getFps(false) * 1000.0);
		}

		// Thumbnail extraction is started before the lookup; when no thumbnail exists for that
		// time yet, the image is cleared.
		Mat m = j.getVideoThumbnails().getTn(playMs);
		if (m == null) {
			popTooltip.setImage(null);
		} else {
			Image img = fxcvt.getImage(m);
			popTooltip.setImage(img);
		}
	}

	private void updateTooltipLowVal() {
		updateTooltip(false);
	}

	private void updateTooltipText(int startFrame, int endFrame) {
		VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
		String ttstart = player.getTooltipText(startFrame);
		String ttend = player.getTooltipText(endFrame);
		double speed = getSpeed();
		Job j = cutSectModel.getJob();
		// The duration is the difference of the frames' job timestamps divided by the speed; 10000
		// ms at speed 2 shows as 5000 ms.
		int durationMs = (int) ((QpVideoFramesReader.getMsTimeStamp(endFrame, j))
				- (QpVideoFramesReader.getMsTimeStamp(startFrame, j)));
		durationMs = (int) (durationMs / speed);

		String duration = (new StringTools(getContext())).getMsToTimeStringReadable(durationMs);
		// The speed suffix, with two decimals, appears only when playback is not at normal speed.
		if (speed != 1) {
			duration += " @ ";
			duration += ("x" + (new StringTools(getContext())).toString(speed, 2));
		}
		String tt = ttstart + " - " + ttend + "\n" + JavaApplication.getLabel("duration") + ": " + duration;
		popTooltip.setText(tt);
	}

	private void updateUiFromModel() {
		if (isAdjusting || cutSectModel == null)
			return;
		isAdjusting = true;
		double max = rangeSlide.getMax();
		double totalFrames = cutSectModel.endFrameProperty().get();
		totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
		double lval = 0;
		if (cutSectModel != null) {
			// Inverse of the slider-to-frame scaling: frame 125 of 500 frames, with a max of 1000,
			// gives 250.
			lval = (double) cutSectModel.startFrameProperty().get() / totalFrames * max;
		}

		double hval = 0;
		if (cutSectModel != null) {
			hval = (double) cutSectModel.endFrameProperty().get() / totalFrames * max;
		}

		// After bind, these calls fire the low and high value listeners; because the low value is
		// set last, the tooltip thumb flag ends as false.
		rangeSlide.setHighValue(hval);
		rangeSlide.setLowValue(lval);
		if (null != fxChkEnabled)
			fxChkEnabled.setSelected(cutSectModel.enabledProperty().get());

		if (null != fxTbCustomFilters)
			fxTbCustomFilters.setSelected(cutSectModel.isMergeOwnJobPartsWithJob());

		updateExpectedSizeUi();
		updateUiSkippedFrames();

		isAdjusting = false;
		enableControls();
		vidEditor.updateExportOor();
	}

	private void updateUiSkippedFrames() {
		CutSection csm = cutSectModel;
		if (null == csm || rangeSlide == null)
			return;
		// Takes both ends from the model rather than from the slider positions.
		int lval = csm.startFrameProperty().get();
		int hval = csm.endFrameProperty().get();
		updateUiSkippedFrames(lval, hval);
	}

	private void updateUiSkippedFrames(int lval, int hval) {
		CutSection csm = cutSectModel;
		if (null == csm || rangeSlide == null)
			return;
		if (csm.getSkippedFrames() > 0) {
			String strColorSkip = "-contrast-red";
			String strColorShow = "-rangeslider-range-bar";
			// pct is the share of skipped frames in the range. With 20 skipped frames and a range
			// of 200, pct is 10 and pct1 is 90: solid red up to 10%, range colour to 90%, then
			// fading to red at 100%.
			int pct = (int) (100 * ((double) csm.getSkippedFrames() / (double) (hval - lval)));
			int pct1 = 100 - pct;
			String css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + strColorSkip + " " + pct
					+ "%, " + strColorShow + " " + pct + "%, " + strColorShow + " " + pct1 + "%, " + strColorSkip
					+ " 100%); ";
			rangeSlide.getRangeBar().setStyle(css);
		} else {
			// An empty style returns the bar to its stylesheet look when no frames are skipped.
			String css = "";
			rangeSlide.getRangeBar().setStyle(css);
		}
	}

}
