/*
 * Edits one video-job overlay, either text or an image watermark, inside a popover. `initControls`
 * builds the sliders, color pickers and watermark list and wires every control to
 * `updateModelFromUi`; it must run before `setData`, because `setData` fills those controls from
 * the overlay through `updateUiFromModel`. Edits flow from the controls into the overlay object
 * and then to the parent panel through `handleTextOverlayChange`. The player, when one can be
 * fetched from the parent, feeds frame indices into the start/end handlers and drives the "not
 * showing" warning label. `close` stops all further updates and detaches the frame observer.
 */
package np.app.fixflick.control;

import java.awt.Font;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.filterpanels.FilterPanelOverlays;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxFontTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.JobTools;
import org.op.video.job.jobparts.JobPartOverlays;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.job.jobparts.OverlayText;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.op.video.tools.FxCvTools;

public class PopOverOverlayEdit extends ContextOwner {

	private static final int OFFSET_PLAYER_FRAME_INDEX = 1;
	
	@FXML
	public Label fxLblUseFromPlayerStart;
	@FXML
	public Label fxLblUseFromPlayerEnd;
	@FXML
	public Label fxLblSetToFirstFrame;
	@FXML
	public Label fxLblSetToLastFrame;
	@FXML
	public Control fxLblStartMinus1;
	@FXML
	public Control fxLblStartPlus1;
	@FXML
	public Control fxLblEndMinus1;
	@FXML
	public Control fxLblEndPlus1;

	@FXML
	public HBox fxHbAlpha;
	@FXML
	public HBox fxHbSize;

	@FXML
	public ChoiceBox<String> fxCbWatermark;
	@FXML
	public Button fxBtnBrowse;

	/**
	 * Slider fields stay null until `initSliders` runs from `initControls`, so `updateUiFromModel`
	 * and `updateModelFromUi` depend on that call having happened.
	 */
	private SliderWithTextField sldTxtAlpha;
	private SliderWithTextField sldTxtImgSize;
	private SliderWithTextField sldtxtFontSize;
	private SliderWithTextField sldTxtOffsetX;
	private SliderWithTextField sldTxtOffsetY;

	/**
	 * Maps a watermark choice-box index to a stored image id. Index 0 is the "---" entry and never
	 * has a key, so looking it up yields null.
	 */
	private final HashMap<Integer, Integer> storedImageIdMap = new HashMap<>();
	/**
	 * Inverse of `storedImageIdMap`, from stored image id to choice-box index. Both maps are
	 * rebuilt together in `initWmList`.
	 */
	private final HashMap<Integer, Integer> storedListIdMap = new HashMap<>();

	@FXML
	public VBox fxVbRoot;
	@FXML
	public VBox fxVbOverlayText;
	@FXML
	public VBox fxVbOverlayImage;
	@FXML
	public TextArea fxTxtText;
	@FXML
	public Label fxLblStart;
	@FXML
	public Label fxLblEnd;
	@FXML
	public Label fxLbWarnNoShow;

	@FXML
	public HBox fxHboxFontSize;
	@FXML
	public HBox fxHbColor;
	@FXML
	public HBox fxHbColorStroke;
	@FXML
	public HBox fxHbOffsetX;
	@FXML
	public HBox fxHbOffsetY;
	@FXML
	public ToggleButton fxTbItalic;
	@FXML
	public ToggleButton fxTbBold;
	@FXML
	public ToggleButton fxTbStroke;
	@FXML
	public ToggleButton fxTbTL;
	@FXML
	public ToggleButton fxTbT;
	@FXML
	public ToggleButton fxTbTR;
	@FXML
	public ToggleButton fxTbR;
	@FXML
	public ToggleButton fxTbBR;
	@FXML
	public ToggleButton fxTbB;
	@FXML
	public ToggleButton fxTbBL;
	@FXML
	public ToggleButton fxTbL;
	@FXML
	public ToggleButton fxTbC;
	@FXML
	public ChoiceBox<String> fxChoiceFont;

	/**
	 * Overlay being edited, set by `setData`. The frame handlers and the warning label read it
	 * without a null check, so they rely on `setData` having been called.
	 */
	OverlayBase overlayObj = null;

	FilterPanelOverlays filtersPanel;

	/**
	 * Stays null when the parent editor offers no usable player. In that case the frame controls
	 * are disabled and the time labels show "-".
	 */
	protected VideoPlayerV vidPlayer = null;
	private boolean isClosed = false;
	private Delegs.IntObserver frameObserver = null;
	JobPartOverlays jpOverlays;
	private ColorPicker cpColor;
	private ColorPicker cpColorStroke;
	/**
	 * True while `updateUiFromModel` is writing into the controls, so listener callbacks fired by
	 * those writes do not copy half-updated UI state back into the overlay.
	 */
	private boolean isUpdatingUiFromModel = false;
	/**
	 * Field initializers run after `super(ctx)`, so `getContext()` is already available here.
	 */
	protected final FxCvTools fxcvt = FxCvTools.getInstance(getContext());
	
	public PopOverOverlayEdit(IContext ctx) {
		super(ctx);
	}
	
	/**
	 * After this call, `updateUiFromModel` and `updateModelFromUi` return immediately. Removing
	 * the observer stops the player from calling `showHideWarningLabel` on a closed popover.
	 */
	public void close() {
		isClosed  = true;
		if (vidPlayer != null && frameObserver != null) {
			vidPlayer.getController().observersShowingFrameChanged.remove(frameObserver);
			frameObserver = null;
		}
		
	}

	/**
	 * Every frame-navigation control depends on a player, so all of them are disabled together
	 * when `vidPlayer` is null.
	 */
	protected void enableFrameButtons() {
		boolean tp = vidPlayer == null;
		fxLblUseFromPlayerEnd.setDisable(tp);
		fxLblUseFromPlayerStart.setDisable(tp);
		fxLblSetToFirstFrame.setDisable(tp);
		fxLblSetToLastFrame.setDisable(tp);
		fxLblStartMinus1.setDisable(tp);
		fxLblStartPlus1.setDisable(tp);
		fxLblEndMinus1.setDisable(tp);
		fxLblEndPlus1.setDisable(tp);

	}

	/**
	 * Runs only while no player is held. Any failure, such as a null editor, a null player or a
	 * failed cast, is logged and leaves `vidPlayer` null. The observer is added as the last step
	 * that can fail, so an exception never leaves it registered.
	 */
	private void fetchPlayerFromParent() {
		if (vidPlayer == null) {
			try {
				fxLbWarnNoShow.setVisible(false);
				vidPlayer = (VideoPlayerV) filtersPanel.getEditor().getPlayer();
				// Recomputes the warning label each time the player moves to another frame.
				frameObserver = new Delegs.IntObserver() {

					@Override
					public void invoke(int n) {
						showHideWarningLabel();
					}

				};
				vidPlayer.getController().observersShowingFrameChanged.add(frameObserver);
				// Visibility here is provisional; `setData` calls `updateUiFromModel` right after
				// this, and its `showHideWarningLabel` sets the real state.
				fxLbWarnNoShow.setVisible(true);

			} catch (Exception ex) {
				log(ex.getMessage());
				vidPlayer = null;

			}
		}

	}

	/**
	 * Adds a chosen file to the stored image library as a watermark, rebuilds the choice list from
	 * the library and then selects the last list entry.
	 */
	@FXML
	public void fxHandleBtnBrowse() {
		FileChooser fc = FileChooserManager.createFileChooser(getContext(), true, false);
		File f = fc.showOpenDialog(((FxApp) getContext().getApp()).getMainStage());
		if (f != null) {
			FileChooserManager.saveOpenedDir(getContext(), f, 56);
			StoredImageLibrary sil = StoredImageLibrary.getInstance(getContext());
			sil.addNew(f, StoredImage.TYPE_WATERMARK);
			initWmList();
			fxCbWatermark.getSelectionModel().selectLast();

		}
	}

	/**
	 * Moves the end back by the job's fps value in frames, not by one frame, clamped at 0. With
	 * fps 25, end 100 becomes 75 and end 10 becomes 0.
	 */
	@FXML
	public void fxHandleBtnEndMinus1() {
		if (vidPlayer != null) {
			int frame = overlayObj.getEndFrame();
			frame -= jpOverlays.getJob().getFps();
			int index = Math.max(0, frame);
			overlayObj.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Moves the end forward by fps frames, capped at the player's job frame count. With fps 25 and
	 * 1000 frames, end 990 becomes 1000 rather than 1015.
	 */
	@FXML
	public void fxHandleBtnEndPlus1() {
		if (vidPlayer != null) {
			int lastFrame = vidPlayer.getJobFramesCount();
			int frame = overlayObj.getEndFrame();
			frame += jpOverlays.getJob().getFps();
			int index = Math.min(lastFrame, frame);
			overlayObj.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Unlike the other frame handlers, this one does not check `vidPlayer`; it always sets the
	 * start to 0.
	 */
	@FXML
	public void fxHandleBtnSetToFirstFrame() {
		overlayObj.setStartFrame(0);
		updateUiFromModel(false);
	}

	@FXML
	public void fxHandleBtnSetToLastFrame() {
		if (vidPlayer != null) {
			int index = vidPlayer.getJobFramesCount();
			overlayObj.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	@FXML
	public void fxHandleBtnStartMinus1() {
		if (vidPlayer != null) {
			int frame = overlayObj.getStartFrame();
			frame -= jpOverlays.getJob().getFps();
			int index = Math.max(0, frame);
			overlayObj.setStartFrame(index);
			updateUiFromModel(false);
		}
	}

	@FXML
	public void fxHandleBtnStartPlus1() {
		if (vidPlayer != null) {
			int lastFrame = vidPlayer.getJobFramesCount();
			int frame = overlayObj.getStartFrame();
			frame += jpOverlays.getJob().getFps();
			int index = Math.min(lastFrame, frame);
			overlayObj.setStartFrame(index);
			updateUiFromModel(false);
		}
	}

	@FXML
	public void fxHandleBtnUseFromPlayerEnd() {
		if (vidPlayer != null) {
			int index = vidPlayer.getShowingFrameIndex();
			overlayObj.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * The start takes the showing index minus one, while the end handler uses the index unchanged.
	 * Showing frame 50 gives start 49; frame 0 gives -1, which is clamped to 0.
	 */
	@FXML
	public void fxHandleBtnUseFromPlayerStart() {
		if (vidPlayer != null) {
			int index = vidPlayer.getShowingFrameIndex() - 1;
			index = Math.max(0, index);
			overlayObj.setStartFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Writes the toggles into the model, then reloads the UI without format settings. This makes
	 * the alignment toggles match what the model kept and re-enables or disables the stroke color
	 * box from the stroke toggle.
	 */
	@FXML
	public void fxHandleTb() {
		updateModelFromUi();
		updateUiFromModel(false);
	}

	public OverlayBase getOverlay() {
		return overlayObj;
	}

	private void initColorPickers() {
		cpColor = FxTools.getInstance(getContext()).createColorPicker(getContext(), fxHbColor, false);
		cpColorStroke = FxTools.getInstance(getContext()).createColorPicker(getContext(), fxHbColorStroke, false);
	}

	/**
	 * The order matters: the sliders and pickers must exist before the control array below reads
	 * `fxSlider` and `cpColor` from them.
	 */
	public void initControls(Job job) {
		initFonts();
		initSliders(job);
		enableFrameButtons();
		initColorPickers();
		initWmList();

		Control[] filterControls1 = { fxTbB, fxTbBL, fxTbL, fxTbTL, fxTbT, fxTbTR, fxTbR, fxTbBR, cpColor, fxChoiceFont,
				fxTbBold, fxTbItalic, sldtxtFontSize.fxSlider, fxTbStroke, cpColorStroke, sldTxtAlpha.fxSlider,
				sldTxtImgSize.fxSlider, fxCbWatermark, sldTxtOffsetX.fxSlider, sldTxtOffsetY.fxSlider };

		Runnable callback = new Runnable() {
			@Override
			public void run() {
				updateModelFromUi();
			}

		};
		StandardEventsListener.initStandardEvents(filterControls1, callback);

		// The text area goes through the delayed listener with an argument of 1000, so typing does
		// not push every keystroke at once. It shares the same callback as the other controls.
		Control[] filterControls2 = { fxTxtText };
		StandardEventsListener.initDelayedEvents(filterControls2, callback, 1000, getContext());
	}

	private void initFonts() {
		fxChoiceFont.setItems(FxFontTools.getInstance(getContext()).getFonts());
	}

	/**
	 * The image-size and offset ranges follow the job's original frame size. For a job 1920 wide,
	 * the X offset is created with -1920 and 1920, and the image size with 2 * 1920 = 3840.
	 */
	private void initSliders(Job job) {
		sldtxtFontSize = SliderWithTextField.create(getContext(), 1, 1, 6, 250, 48, 0, true, false, true, 0);
		sldtxtFontSize.setDoubleClickDefaultValue(12);
		sldtxtFontSize.setTextOffsetValue(0);
		fxHboxFontSize.getChildren().add(sldtxtFontSize.fxRoot);
		HBox.setHgrow(sldtxtFontSize.fxRoot, Priority.ALWAYS);

		sldTxtAlpha = SliderWithTextField.create(getContext(), 0.01, 0.01, 0, 1, 1, 0, true, false, false, 2);
		sldTxtAlpha.setDoubleClickDefaultValue(1.0);
		sldTxtAlpha.setTextOffsetValue(0);
		fxHbAlpha.getChildren().add(sldTxtAlpha.fxRoot);
		HBox.setHgrow(sldTxtAlpha.fxRoot, Priority.ALWAYS);

		double jobW = job.getOriginalSize().width;
		sldTxtImgSize = SliderWithTextField.create(getContext(), 1, 1, 1, 2 * jobW, 0, 0, true, false, true, 0);
		// This 256 is only the starting default. `updateImgSizeSlider` replaces it with the
		// selected image's width once a watermark is known.
		sldTxtImgSize.setDoubleClickDefaultValue(256.0);
		sldTxtImgSize.setTextOffsetValue(0);
		fxHbSize.getChildren().add(sldTxtImgSize.fxRoot);
		HBox.setHgrow(sldTxtImgSize.fxRoot, Priority.ALWAYS);

		sldTxtOffsetX = SliderWithTextField.create(getContext(), 1, 1, -jobW, jobW, 0, 0, true, false, true, 0);
		sldTxtOffsetX.setDoubleClickDefaultValue(0);			
		sldTxtOffsetX.setTextOffsetValue(0);
		fxHbOffsetX.getChildren().add(sldTxtOffsetX.fxRoot);
		HBox.setHgrow(sldTxtOffsetX.fxRoot, Priority.ALWAYS);

		sldTxtOffsetY = SliderWithTextField.create(getContext(), 1, 1, -job.getOriginalSize().height,
				job.getOriginalSize().height, 0, 0, true, false, true, 0);
		sldTxtOffsetY.setDoubleClickDefaultValue(0);
		sldTxtOffsetY.setTextOffsetValue(0);
		fxHbOffsetY.getChildren().add(sldTxtOffsetY.fxRoot);
		HBox.setHgrow(sldTxtOffsetY.fxRoot, Priority.ALWAYS);

	}

	/**
	 * Index 0 is always "---", meaning no watermark. Repeated image names get a counter suffix:
	 * three images named "logo" appear as "logo", "logo (1)" and "logo (2)", because the loop
	 * retries until the name is not yet in the list.
	 */
	private void initWmList() {
		fxCbWatermark.getItems().clear();
		storedImageIdMap.clear();
		storedListIdMap.clear();
		StoredImageLibrary sil = StoredImageLibrary.getInstance(getContext());
		List<StoredImage> images = sil.getImages(StoredImage.TYPE_WATERMARK);
		fxCbWatermark.getItems().add("---");
		for (StoredImage img : images) {
			String name = img.getName();
			int i = 1;
			while (fxCbWatermark.getItems().contains(name)) {
				name = img.getName() + " (" + i + ")";
				i++;
			}
			fxCbWatermark.getItems().add(name);
			// The index of the item just added, recorded in both directions so that model ids and
			// list positions can be converted either way.
			int listid = fxCbWatermark.getItems().size() - 1;
			storedImageIdMap.put(listid, img.getId());
			storedListIdMap.put(img.getId(), listid);

		}
	}

	// vAlign: 1 = center, 3 = top, 4 = bottom; hAlign: 0 = left, 1 = center, 2 = right
	private void setAlignToModel(OverlayBase ft) {
		// Toggles are checked in a fixed order and the first selected one wins. If none is
		// selected, the model's alignment is left as it was.
		if (fxTbB.isSelected()) {
			ft.setvAlign(4);
			ft.sethAlign(1);
		} else if (fxTbBL.isSelected()) {
			ft.setvAlign(4);
			ft.sethAlign(0);
		} else if (fxTbL.isSelected()) {
			ft.setvAlign(1);
			ft.sethAlign(0);
		} else if (fxTbTL.isSelected()) {
			ft.setvAlign(3);
			ft.sethAlign(0);
		} else if (fxTbT.isSelected()) {
			ft.setvAlign(3);
			ft.sethAlign(1);
		} else if (fxTbTR.isSelected()) {
			ft.setvAlign(3);
			ft.sethAlign(2);
		} else if (fxTbR.isSelected()) {
			ft.setvAlign(1);
			ft.sethAlign(2);
		} else if (fxTbBR.isSelected()) {
			ft.setvAlign(4);
			ft.sethAlign(2);
		} else if (fxTbC.isSelected()) {
			ft.setvAlign(1);
			ft.sethAlign(1);
		}

	}

	/**
	 * If the model holds a combination with no matching toggle, no toggle is selected and the
	 * current toggle state stays.
	 */
	private void setAlignToUi(OverlayBase ft) {
		if (ft.getvAlign() == 4 && ft.gethAlign() == 1) {
			fxTbB.setSelected(true);
		} else if (ft.getvAlign() == 4 && ft.gethAlign() == 0) {
			fxTbBL.setSelected(true);
		} else if (ft.getvAlign() == 1 && ft.gethAlign() == 0) {
			fxTbL.setSelected(true);
		} else if (ft.getvAlign() == 3 && ft.gethAlign() == 0) {
			fxTbTL.setSelected(true);
		} else if (ft.getvAlign() == 3 && ft.gethAlign() == 1) {
			fxTbT.setSelected(true);
		} else if (ft.getvAlign() == 3 && ft.gethAlign() == 2) {
			fxTbTR.setSelected(true);
		} else if (ft.getvAlign() == 1 && ft.gethAlign() == 2) {
			fxTbR.setSelected(true);
		} else if (ft.getvAlign() == 4 && ft.gethAlign() == 2) {
			fxTbBR.setSelected(true);
		} else if (ft.getvAlign() == 1 && ft.gethAlign() == 1) {
			fxTbC.setSelected(true);
		}
	}

	public void setData(JobPartOverlays jpt, OverlayBase to, boolean updateFormatSettings) {
		// The player is fetched first so that `updateUiFromModel` can fill the time labels and the
		// warning label.
		fetchPlayerFromParent();
		this.overlayObj = to;
		
		// The panel for the other overlay kind is removed from the scene. An overlay that is
		// neither text nor image keeps both panels.
		if (overlayObj instanceof OverlayText) {
			FxTools.getInstance(getContext()).removeNodeFromParent(fxVbOverlayImage);
		} else if (overlayObj instanceof OverlayImage) {
			FxTools.getInstance(getContext()).removeNodeFromParent(fxVbOverlayText);
		} 
		// This must be assigned before `updateUiFromModel`, because `updateStartEndTimes` reads
		// the job through `jpOverlays`.
		this.jpOverlays = jpt;
		updateUiFromModel(updateFormatSettings);
		enableFrameButtons();
	}

	/**
	 * The parent is needed both to fetch the player and to be notified in `updateModelFromUi`, so
	 * it has to be set before `setData`.
	 */
	public void setParent(FilterPanelOverlays parent) {
		filtersPanel = parent;
	}

	/**
	 * A selection of "---" (index 0) or no selection (index -1) has no map entry, so the image id
	 * is written as -1. With a text overlay the cast throws and the exception is only logged.
	 */
	private void setWatermarkIdToModel() {
		try {
			int selidx = fxCbWatermark.getSelectionModel().getSelectedIndex();
			Integer watermarkId = storedImageIdMap.get(selidx);
			if (watermarkId != null) {

				((OverlayImage) overlayObj).setImageId(watermarkId);
			} else {
				((OverlayImage) overlayObj).setImageId(-1);
			}
		} catch (Exception ex) {
			log(ex);
		}
		updateImgSizeSlider();
	}

	/**
	 * Ids below 0, or ids that are not in the current list, fall back to the "---" entry.
	 */
	private void setWatermarkIdToUi() {
		try {
			int watermarkId = ((OverlayImage) overlayObj).getImageId();
			if (watermarkId < 0 || storedListIdMap == null || !storedListIdMap.containsKey(watermarkId))

			{
				fxCbWatermark.getSelectionModel().select(0);

			} else {
				int listid = storedListIdMap.get(watermarkId);
				fxCbWatermark.getSelectionModel().select(listid);

			}
		} catch (Exception ex) {
			log(ex);
		}
		updateImgSizeSlider();
	}

	/**
	 * The label shows while the player's current frame lies outside the start to end range. With
	 * start 100 and end 200, frame 250 shows it and frame 150 hides it.
	 */
	private void showHideWarningLabel() {
		if (vidPlayer != null) {
			int endFrame = overlayObj.getEndFrame();
			int startFrame = overlayObj.getStartFrame();
			int curFrame = vidPlayer.getShowingFrameIndex();
			fxLbWarnNoShow.setVisible(endFrame < curFrame || startFrame > curFrame);
		}
	}

	/**
	 * Sets the double-click default to the stored image's width. Any failure, such as id -1, a
	 * missing image or a text overlay, falls back to 256.
	 */
	private void updateImgSizeSlider() {
		try {
			int id = ((OverlayImage) overlayObj).getImageId();
			sldTxtImgSize.setDoubleClickDefaultValue(
					StoredImageLibrary.getInstance(getContext()).getImage(id).getImg().size().width);

		} catch (Exception ex) {
			sldTxtImgSize.setDoubleClickDefaultValue(256.0);
		}

	}

	/**
	 * Returns immediately while the UI is being filled from the model, before `setData`, or after
	 * `close`, so those situations never write to the overlay or notify the parent.
	 */
	private void updateModelFromUi() {
		if (isUpdatingUiFromModel || overlayObj == null || isClosed) {
			return;
		}
		setAlignToModel(overlayObj);
		overlayObj.setXOffset((int) sldTxtOffsetX.fxSlider.getValue());
		overlayObj.setYOffset((int) sldTxtOffsetY.fxSlider.getValue());

		
		if (overlayObj instanceof OverlayText) {
			OverlayText ft = (OverlayText) overlayObj;
			ft.setText(fxTxtText.getText());
			ft.setColorText(FxTools.getInstance(getContext()).getAwtColorFromFx(cpColor.getValue()));
			ft.setColorStroke(FxTools.getInstance(getContext()).getAwtColorFromFx(cpColorStroke.getValue()));
			ft.setStroke(fxTbStroke.isSelected());
			// AWT style flags add together: bold and italic gives `Font.BOLD + Font.ITALIC`, which
			// is 1 + 2 = 3. The size is truncated from the slider's double value.
			int fontstyle = Font.PLAIN;
			if (fxTbBold.isSelected()) {
				fontstyle = Font.BOLD;
			}
			if (fxTbItalic.isSelected()) {
				fontstyle = Font.ITALIC;
			}
			if (fxTbBold.isSelected() && fxTbItalic.isSelected()) {
				fontstyle = Font.BOLD + Font.ITALIC;
			}
			String selectedItem = fxChoiceFont.getSelectionModel().getSelectedItem();
			Font newfont = new Font(selectedItem, fontstyle, (int) sldtxtFontSize.fxSlider.getValue());
			ft.setFont(newfont);
		} else if (overlayObj instanceof OverlayImage) {
			OverlayImage im = (OverlayImage) overlayObj;
			// The watermark id is written before the size, and this call also refreshes the size
			// slider's double-click default for the newly chosen image.
			setWatermarkIdToModel();
			im.setSize((int) sldTxtImgSize.fxSlider.getValue());
			im.setOpacity(sldTxtAlpha.fxSlider.getValue());
		}

		filtersPanel.handleTextOverlayChange();

	}

	/**
	 * Each time string keeps only the text before its first space. A string with no space, or one
	 * starting with a space, stays whole because `indexOf` must be above 0.
	 */
	private void updateStartEndTimes() {
		showHideWarningLabel();
		if (vidPlayer != null) {
			int endFrame = overlayObj.getEndFrame();
			int startFrame = overlayObj.getStartFrame();
			String tooltipText = new JobTools(getContext()).getTimeString(startFrame, jpOverlays.getJob(), true);
			if (tooltipText.indexOf(" ") > 0) {
				tooltipText = tooltipText.substring(0, tooltipText.indexOf(" "));
			}
			fxLblStart.setText(tooltipText);
			tooltipText = new JobTools(getContext()).getTimeString(endFrame, jpOverlays.getJob(), true);
			if (tooltipText.indexOf(" ") > 0) {
				tooltipText = tooltipText.substring(0, tooltipText.indexOf(" "));
			}
			fxLblEnd.setText(tooltipText);
		} else {
			fxLblStart.setText("-");
			fxLblEnd.setText("-");
			fxLbWarnNoShow.setVisible(false);
		}

	}

	/**
	 * The flag is cleared in `finally`, so an exception part way through cannot leave
	 * `updateModelFromUi` blocked for good.
	 */
	private void updateUiFromModel(boolean updateFormatSettings) {
		if(isClosed) {
			return;
		}
		try {
			isUpdatingUiFromModel = true;
			sldTxtOffsetX.fxSlider.setValue(overlayObj.getXOffset());
			sldTxtOffsetY.fxSlider.setValue(overlayObj.getYOffset());
			setAlignToUi(overlayObj);
			updateStartEndTimes();
			if (overlayObj instanceof OverlayText) {
				OverlayText ft = (OverlayText) overlayObj;
				fxTxtText.setText(ft.getText());
				// Color, font, stroke and style are loaded only on request, while the text,
				// offsets, alignment and times are always refreshed.
				if (updateFormatSettings) {
					cpColor.setValue(fxcvt.getFxColorFromAwt(ft.getColorText()));
					cpColorStroke.setValue(fxcvt.getFxColorFromAwt(ft.getColorStroke()));
					String family = ft.getFont().getFamily();
					fxChoiceFont.getSelectionModel().select(family);

					fxTbStroke.setSelected(ft.isStroke());
					// A font family missing from the choice list selects nothing, so the first
					// font is selected instead.
					if (fxChoiceFont.getSelectionModel().getSelectedIndex() < 0) {
						fxChoiceFont.getSelectionModel().select(0);
					}
					sldtxtFontSize.fxSlider.setValue(ft.getFont().getSize());
					fxTbBold.setSelected(ft.getFont().isBold());
					fxTbItalic.setSelected(ft.getFont().isItalic());
				}
				if (fxChoiceFont.getSelectionModel().getSelectedIndex() < 0) {
					fxChoiceFont.getSelectionModel().select(0);
				}
				// The stroke color box is usable only while the stroke toggle is on. Because this
				// runs on every refresh, it follows `fxHandleTb`.
				fxHbColorStroke.setDisable(!fxTbStroke.isSelected());
				
			} else if (overlayObj instanceof OverlayImage) {
				OverlayImage im = (OverlayImage) overlayObj;
				setWatermarkIdToUi();
				sldTxtImgSize.fxSlider.setValue(im.getSize());
				sldTxtAlpha.fxSlider.setValue(im.getOpacity());

			} 

		} finally {
			isUpdatingUiFromModel = false;
		}
	}

}
