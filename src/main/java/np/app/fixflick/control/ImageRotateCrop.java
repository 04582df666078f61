package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Window;

import np.app.fixflick.control.filterpanels.ICropControllable;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.observers.Delegs;
import org.op.video.filter.FilterRotate;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * The rotate/crop editor on a preview frame. It shows the frame flipped and rotated as the job
 * part says (not cropped), lays the crop frame (the inner grid, its lines in thirds) over it and
 * shades what the crop cuts away. The eight handles resize the crop, the middle one moves it; a
 * drag is shown at once and written to the job part on release. The angle slider, the aspect
 * presets and "no crop" write to the job part as well.
 * <p>
 * Used by FilterPanelRotateCrop, which passes itself as the ICropControllable, or loaded from its
 * own FXML (ImageRotateCropPopup), where its own fx:id fields are the controls and the job part
 * is that of the image given to setImage.
 */
public class ImageRotateCrop extends ImageThumbFilterController implements ICropControllable {

	/** Aspect presets of the choice box, width:height. */
	private static final String[] ASPECTS = { "16:9", "4:3", "3:2", "1:1", "21:9", "9:16", "3:4", "2:3" };
	/** Smallest crop side while dragging, as a fraction of the frame. */
	private static final double MIN_CROP = 0.05;

	@FXML
	public Button fxBtnCropT, fxBtnCropTR, fxBtnCropR, fxBtnCropBR, fxBtnCropB, fxBtnCropBL, fxBtnCropL, fxBtnCropTL, fxBtnRotCropDrag;
	@FXML
	public ChoiceBox<String> fxCbAspect;
	@FXML
	public CheckBox fxChkLockAspectRatio, fxRotChkFlipH, fxRotChkFlipV;
	@FXML
	public HBox fxHboxSldRotAngle;
	@FXML
	public Label fxLblRotCropActualSize;
	@FXML
	public GridPane fxRotCropGpInner, fxRotCropGpOuter;
	@FXML
	public ImageView fxRotCropImg;
	@FXML
	public Pane fxRotCropPaneCover;
	@FXML
	public TextField fxTxtAspectH, fxTxtAspectW;

	/** The angle slider, -180..180 degrees; created by initialize(). */
	public SliderWithTextField sldtxtRotAngle;

	private final ICropControllable icc;
	private final FxCvTools fxcvt;
	private boolean initialized = false;
	private boolean updateEditor = true;
	private boolean setSizeToOutputSettings = false;
	/** True while this class sets its own controls, so their listeners write nothing back. */
	private boolean adjustingUi = false;
	/** Angle, flips and enabled state of the frame shown, so an equal state is not drawn again. */
	private String renderedState = null;

	/** The crop while a handle is dragged; null otherwise. */
	private Rectangle4d dragRect = null;
	private final Rectangle4d dragStartRect = new Rectangle4d(0, 0, 1, 1);
	private final Delta dragStart = new Delta();

	private Job observedJob = null;
	private final Delegs.VoidObserver jobObserver = new Delegs.VoidObserver() {
		@Override
		public void invoke() {
			FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
				@Override
				public void run() {
					updateUi();
				}
			});
		}
	};

	/**
	 * For loading from FXML: the controls are this object's own fx:id fields.
	 */
	public ImageRotateCrop(IContext ctx) {
		super(ctx);
		this.icc = this;
		this.fxcvt = FxCvTools.getInstance(getContext());
	}

	public ImageRotateCrop(IContext ctx, ICropControllable icc) {
		super(ctx);
		this.icc = icc;
		this.fxcvt = FxCvTools.getInstance(getContext());
	}

	/**
	 * After a change of the crop: the output size follows when asked to, the frame is placed again
	 * and the editor refreshed.
	 */
	private void afterCropChange() {
		JobPartRotate jpr = icc.getIccJobPart();
		if (setSizeToOutputSettings && jpr.isEnabled()) {
			Size s = jpr.getAdjustedSize();
			if (s != null) {
				jpr.getJob().getOutputSettings().setOutSize(s);
			}
		}
		updateUiCrop();
		updateEditorPreview();
	}

	/**
	 * Fits the crop to the locked aspect the way JobPartRotate does (the height follows the width),
	 * except when only the top or bottom edge moves; then the width follows. The fixed edges stay
	 * where they were.
	 */
	private void applyLockedAspect(JobPartRotate jpr, Rectangle4d r, boolean moveL, boolean moveT, boolean heightLeads) {
		// k = crop width / crop height, both as fractions of the frame
		double k = ((double) jpr.getAspectW() / jpr.getAspectH()) / jpr.getRotatedAspect();
		if (heightLeads) {
			r.w = r.h * k;
		} else {
			r.h = r.w / k;
		}
		double maxW = moveL ? dragStartRect.x + dragStartRect.w : 1 - r.x;
		double maxH = moveT ? dragStartRect.y + dragStartRect.h : 1 - r.y;
		if (r.w > maxW) {
			r.w = maxW;
			r.h = r.w / k;
		}
		if (r.h > maxH) {
			r.h = maxH;
			r.w = r.h * k;
		}
		if (moveL) {
			r.x = dragStartRect.x + dragStartRect.w - r.w;
		}
		if (moveT) {
			r.y = dragStartRect.y + dragStartRect.h - r.h;
		}
	}

	/**
	 * Greatest common divisor, so 1920x1080 reads as 16:9.
	 */
	private static int gcd(int a, int b) {
		return b == 0 ? Math.max(1, Math.abs(a)) : gcd(b, a % b);
	}

	/**
	 * Resets the crop to the whole frame. A locked aspect is set to the frame's own first, since the
	 * job part fits every crop to it.
	 */
	public void fxHandleBtnNoCrop() {
		JobPartRotate jpr = icc.getIccJobPart();
		if (jpr == null) {
			return;
		}
		Size orig = jpr.getJob().getOriginalSize();
		if (jpr.isAspectRatioLocked() && orig != null) {
			jpr.setAspect((int) orig.width, (int) orig.height);
		}
		jpr.setCropRect(new Rectangle4d(0, 0, 1, 1));
		afterCropChange();
	}

	@Override
	public Button getBtnCropB() {
		return fxBtnCropB;
	}

	@Override
	public Button getBtnCropBL() {
		return fxBtnCropBL;
	}

	@Override
	public Button getBtnCropBR() {
		return fxBtnCropBR;
	}

	@Override
	public Button getBtnCropL() {
		return fxBtnCropL;
	}

	@Override
	public Button getBtnCropR() {
		return fxBtnCropR;
	}

	@Override
	public Button getBtnCropT() {
		return fxBtnCropT;
	}

	@Override
	public Button getBtnCropTL() {
		return fxBtnCropTL;
	}

	@Override
	public Button getBtnCropTR() {
		return fxBtnCropTR;
	}

	@Override
	public Button getBtnRotCropDrag() {
		return fxBtnRotCropDrag;
	}

	@Override
	public ChoiceBox<String> getCbAspect() {
		return fxCbAspect;
	}

	@Override
	public CheckBox getChkLockAspectRatio() {
		return fxChkLockAspectRatio;
	}

	@Override
	public CutSection getCutSection() {
		return i2p == null ? null : i2p.getCutSection();
	}

	/**
	 * Loaded on its own there is no editor to refresh.
	 */
	@Override
	public IEditor getEditor() {
		return null;
	}

	@Override
	public Pane getHboxSldRotAngle() {
		return fxHboxSldRotAngle;
	}

	@Override
	public JobPartRotate getIccJobPart() {
		return i2p == null ? null : i2p.getJobParts().getRotateCrop();
	}

	@Override
	protected ImageView getImageView() {
		return icc.getRotCropImg();
	}

	@Override
	public Labeled getLblRotCropActualSize() {
		return fxLblRotCropActualSize;
	}

	@Override
	public CheckBox getRotChkFlipH() {
		return fxRotChkFlipH;
	}

	@Override
	public CheckBox getRotChkFlipV() {
		return fxRotChkFlipV;
	}

	@Override
	public GridPane getRotCropGpInner() {
		return fxRotCropGpInner;
	}

	@Override
	public GridPane getRotCropGpOuter() {
		return fxRotCropGpOuter;
	}

	@Override
	public ImageView getRotCropImg() {
		return fxRotCropImg;
	}

	@Override
	public Pane getRotCropPaneCover() {
		return fxRotCropPaneCover;
	}

	@Override
	public TextField getTxtAspectH() {
		return fxTxtAspectH;
	}

	@Override
	public TextField getTxtAspectW() {
		return fxTxtAspectW;
	}

	private void handleAngleChanged() {
		JobPartRotate jpr = icc.getIccJobPart();
		if (adjustingUi || icc.isAdjustingUiFromModel() || jpr == null || sldtxtRotAngle.fxSlider.isValueChanging()) {
			return;
		}
		jpr.setAngle(sldtxtRotAngle.fxSlider.getValue());
		renderPreview();
		afterCropChange();
	}

	private void handleAspectChosen(String aspect) {
		JobPartRotate jpr = icc.getIccJobPart();
		if (adjustingUi || icc.isAdjustingUiFromModel() || jpr == null || aspect == null) {
			return;
		}
		String[] wh = aspect.split(":");
		jpr.setAspectRatioLocked(true);
		jpr.setAspect(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
		afterCropChange();
	}

	/**
	 * Only when loaded on its own: copies the flip, lock and aspect controls to the job part.
	 */
	private void handleOwnControls() {
		JobPartRotate jpr = getIccJobPart();
		if (adjustingUi || jpr == null) {
			return;
		}
		if (fxRotChkFlipH != null) {
			jpr.setFlipH(fxRotChkFlipH.isSelected());
		}
		if (fxRotChkFlipV != null) {
			jpr.setFlipV(fxRotChkFlipV.isSelected());
		}
		if (fxChkLockAspectRatio != null) {
			jpr.setAspectRatioLocked(fxChkLockAspectRatio.isSelected());
		}
		if (fxTxtAspectW != null && fxTxtAspectH != null) {
			StringTools st = new StringTools(getContext());
			int w = st.parseInt(fxTxtAspectW.getText());
			int h = st.parseInt(fxTxtAspectH.getText());
			if (w > 0 && h > 0) {
				jpr.setAspect(w, h);
			}
		}
		updateUi();
		updateEditorPreview();
	}

	/**
	 * Press remembers the start; drag moves the edges given by the flags (all four: the whole
	 * frame); release writes the crop to the job part.
	 */
	private void initDrag(Button btn, final boolean moveL, final boolean moveT, final boolean moveR, final boolean moveB) {
		if (btn == null) {
			return;
		}
		btn.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				JobPartRotate jpr = icc.getIccJobPart();
				if (jpr == null) {
					return;
				}
				Rectangle4d r = jpr.getCropRect();
				dragStartRect.x = r.x;
				dragStartRect.y = r.y;
				dragStartRect.w = r.w;
				dragStartRect.h = r.h;
				dragStart.x = e.getSceneX();
				dragStart.y = e.getSceneY();
				dragRect = new Rectangle4d(r.x, r.y, r.w, r.h);
			}
		});
		btn.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				JobPartRotate jpr = icc.getIccJobPart();
				Bounds frame = getImageBoundsInScene();
				if (dragRect == null || jpr == null || frame == null) {
					return;
				}
				double dx = (e.getSceneX() - dragStart.x) / frame.getWidth();
				double dy = (e.getSceneY() - dragStart.y) / frame.getHeight();
				Rectangle4d s = dragStartRect;
				Rectangle4d r = new Rectangle4d(s.x, s.y, s.w, s.h);
				if (moveL && moveT && moveR && moveB) {
					r.x = MathTools.clamp(s.x + dx, 0, 1 - s.w);
					r.y = MathTools.clamp(s.y + dy, 0, 1 - s.h);
				} else {
					if (moveL) {
						r.x = MathTools.clamp(s.x + dx, 0, s.x + s.w - MIN_CROP);
						r.w = s.x + s.w - r.x;
					}
					if (moveR) {
						r.w = MathTools.clamp(s.w + dx, MIN_CROP, 1 - s.x);
					}
					if (moveT) {
						r.y = MathTools.clamp(s.y + dy, 0, s.y + s.h - MIN_CROP);
						r.h = s.y + s.h - r.y;
					}
					if (moveB) {
						r.h = MathTools.clamp(s.h + dy, MIN_CROP, 1 - s.y);
					}
					if (jpr.isAspectRatioLocked()) {
						applyLockedAspect(jpr, r, moveL, moveT, !moveL && !moveR);
					}
				}
				dragRect = r;
				updateUiCrop();
			}
		});
		btn.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				JobPartRotate jpr = icc.getIccJobPart();
				Rectangle4d r = dragRect;
				dragRect = null;
				if (jpr != null && r != null) {
					jpr.setCropRect(r);
					afterCropChange();
				}
			}
		});
	}

	/**
	 * Creates the angle slider and wires the handles, the aspect presets and the layout listeners.
	 * Runs once; later calls do nothing.
	 */
	public void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;

		sldtxtRotAngle = SliderWithTextField.create(getContext(), 0.1, 0.1, -180, 180, 0, 0, true, false, false, 1);
		sldtxtRotAngle.setDoubleClickDefaultValue(0);
		if (icc.getHboxSldRotAngle() != null) {
			icc.getHboxSldRotAngle().getChildren().add(sldtxtRotAngle.fxRoot);
		}
		ChangeListener<Object> angleListener = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				handleAngleChanged();
			}
		};
		sldtxtRotAngle.fxSlider.valueProperty().addListener(angleListener);
		sldtxtRotAngle.fxSlider.valueChangingProperty().addListener(angleListener);

		initDrag(icc.getBtnCropTL(), true, true, false, false);
		initDrag(icc.getBtnCropT(), false, true, false, false);
		initDrag(icc.getBtnCropTR(), false, true, true, false);
		initDrag(icc.getBtnCropR(), false, false, true, false);
		initDrag(icc.getBtnCropBR(), false, false, true, true);
		initDrag(icc.getBtnCropB(), false, false, false, true);
		initDrag(icc.getBtnCropBL(), true, false, false, true);
		initDrag(icc.getBtnCropL(), true, false, false, false);
		initDrag(icc.getBtnRotCropDrag(), true, true, true, true);

		ChoiceBox<String> cb = icc.getCbAspect();
		if (cb != null) {
			if (cb.getItems().isEmpty()) {
				cb.getItems().addAll(ASPECTS);
			}
			cb.valueProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					handleAspectChosen(newValue);
				}
			});
		}

		// the crop frame follows the preview whenever the layout moves it
		ChangeListener<Object> layoutListener = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				updateUiCrop();
			}
		};
		ImageView iv = getImageView();
		if (iv != null) {
			iv.layoutBoundsProperty().addListener(layoutListener);
			iv.localToSceneTransformProperty().addListener(layoutListener);
		}
		if (icc.getRotCropGpInner() != null && icc.getRotCropGpInner().getParent() != null) {
			icc.getRotCropGpInner().getParent().layoutBoundsProperty().addListener(layoutListener);
		}

		initLinesOverlay();

		if (icc == this) {
			EventHandler<ActionEvent> ownHandler = new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					handleOwnControls();
				}
			};
			for (CheckBox chk : new CheckBox[] { fxRotChkFlipH, fxRotChkFlipV, fxChkLockAspectRatio }) {
				if (chk != null) {
					chk.setOnAction(ownHandler);
				}
			}
			for (TextField txt : new TextField[] { fxTxtAspectW, fxTxtAspectH }) {
				if (txt != null) {
					txt.setOnAction(ownHandler);
				}
			}
			// the job is observed only while the window showing the preview is open
			if (fxRotCropImg != null) {
				final ChangeListener<Boolean> showingListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						observeJob(Boolean.TRUE.equals(newValue));
						if (Boolean.TRUE.equals(newValue)) {
							updateUi();
						}
					}
				};
				final ChangeListener<Window> windowListener = new ChangeListener<Window>() {
					@Override
					public void changed(ObservableValue<? extends Window> observable, Window oldValue, Window newValue) {
						if (oldValue != null) {
							oldValue.showingProperty().removeListener(showingListener);
						}
						if (newValue != null) {
							newValue.showingProperty().addListener(showingListener);
						}
						observeJob(newValue != null && newValue.isShowing());
					}
				};
				ChangeListener<Scene> sceneListener = new ChangeListener<Scene>() {
					@Override
					public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
						if (oldValue != null) {
							oldValue.windowProperty().removeListener(windowListener);
							windowListener.changed(null, oldValue.getWindow(), null);
						}
						if (newValue != null) {
							newValue.windowProperty().addListener(windowListener);
							windowListener.changed(null, null, newValue.getWindow());
						}
					}
				};
				fxRotCropImg.sceneProperty().addListener(sceneListener);
				sceneListener.changed(null, null, fxRotCropImg.getScene());
			}
		}
	}

	/**
	 * Adds or removes the observer of the job loaded on its own, never twice.
	 */
	private void observeJob(boolean observe) {
		if (observedJob != null) {
			observedJob.observersDataChanged.remove(jobObserver);
			if (observe) {
				observedJob.observersDataChanged.add(jobObserver);
			}
		}
	}

	/**
	 * Splits the crop frame in thirds with the grid's own lines.
	 */
	public void initLinesOverlay() {
		GridPane inner = icc.getRotCropGpInner();
		if (inner == null) {
			return;
		}
		if (inner.getColumnConstraints().isEmpty()) {
			for (int i = 0; i < 3; i++) {
				ColumnConstraints cc = new ColumnConstraints();
				cc.setPercentWidth(100.0 / 3);
				inner.getColumnConstraints().add(cc);
			}
		}
		if (inner.getRowConstraints().isEmpty()) {
			for (int i = 0; i < 3; i++) {
				RowConstraints rc = new RowConstraints();
				rc.setPercentHeight(100.0 / 3);
				inner.getRowConstraints().add(rc);
			}
		}
		inner.setGridLinesVisible(true);
	}

	/**
	 * The preview image's bounds in the scene, or null before it is laid out.
	 */
	private Bounds getImageBoundsInScene() {
		ImageView iv = getImageView();
		if (iv == null || iv.getImage() == null) {
			return null;
		}
		Bounds b = iv.localToScene(iv.getLayoutBounds());
		return (b.getWidth() > 0 && b.getHeight() > 0) ? b : null;
	}

	/**
	 * Lays the crop frame over the preview image at r and shades the rest.
	 */
	private void placeCropFrame(Rectangle4d r) {
		Bounds img = getImageBoundsInScene();
		GridPane inner = icc.getRotCropGpInner();
		if (img == null) {
			return;
		}
		if (inner != null && inner.getParent() != null) {
			Bounds b = inner.getParent().sceneToLocal(img);
			inner.setManaged(false);
			inner.resizeRelocate(b.getMinX() + r.x * b.getWidth(), b.getMinY() + r.y * b.getHeight(), r.w * b.getWidth(), r.h * b.getHeight());
		}
		Pane cover = icc.getRotCropPaneCover();
		if (cover != null) {
			Bounds b = cover.sceneToLocal(img);
			Rectangle all = new Rectangle(0, 0, Math.max(cover.getWidth(), b.getMaxX()), Math.max(cover.getHeight(), b.getMaxY()));
			Rectangle crop = new Rectangle(b.getMinX() + r.x * b.getWidth(), b.getMinY() + r.y * b.getHeight(), r.w * b.getWidth(), r.h * b.getHeight());
			Shape outside = Shape.subtract(all, crop);
			cover.setClip(outside);
		}
	}

	/**
	 * Shows the kept frame flipped and rotated as the job part says (when it is enabled), fitted
	 * into the preview. Nothing is drawn again while angle, flips and enabled state are unchanged.
	 */
	private void renderPreview() {
		JobPartRotate jpr = icc.getIccJobPart();
		ImageView iv = getImageView();
		if (originalMat == null || i2p == null || jpr == null || iv == null) {
			return;
		}
		String state = jpr.isEnabled() + ";" + jpr.getAngle() + ";" + jpr.isFlipH() + ";" + jpr.isFlipV();
		if (state.equals(renderedState)) {
			return;
		}
		renderedState = state;
		Image2Process tmp = new Image2Process(0, i2p.getFrameIndex(), cvt.clone(originalMat), i2p.getJob(), i2p.getCutSection());
		Mat shown = null;
		try {
			if (jpr.isEnabled()) {
				if (jpr.isFlipH()) {
					Core.flip(tmp.getMat(), tmp.getMat(), FilterRotate.FLIP_H);
				}
				if (jpr.isFlipV()) {
					Core.flip(tmp.getMat(), tmp.getMat(), FilterRotate.FLIP_V);
				}
				new FilterRotate(getContext()).rotate(tmp, jpr.getAngle());
			}
			if (iv.getFitWidth() <= 0 || iv.getFitHeight() <= 0) {
				// loaded on its own nobody sized the view: the default preview box
				Size s = cvt.fitIn(tmp.getMat().width(), tmp.getMat().height(), FilterImagePreviewDefault.DEFAULT_FIT, FilterImagePreviewDefault.DEFAULT_FIT);
				iv.setFitWidth((int) s.width);
				iv.setFitHeight((int) s.height);
			}
			// downsizeMat releases the Mat it replaces
			shown = downsizeMat(tmp.getMat());
			iv.setImage(fxcvt.getImage(shown));
		} catch (Exception ex) {
			log(ex);
			renderedState = null;
		} finally {
			cvt.release(shown != null ? shown : tmp.getMat());
		}
	}

	/**
	 * Loaded on its own: the image and the job part that the editor works on.
	 */
	public void setImage(Image2Process image) {
		updatePreview(image);
	}

	/**
	 * With false, changes are not passed on to the editor's preview (the dialog copy of the panel).
	 */
	public void setUpdateEditor(boolean updateEditor) {
		this.updateEditor = updateEditor;
	}

	/**
	 * With true, each crop change of an enabled part also sets the job's output size to the
	 * cropped size.
	 */
	public void setSetSizeToOutputSettings(boolean setSizeToOutputSettings) {
		this.setSizeToOutputSettings = setSizeToOutputSettings;
	}

	/**
	 * Shows the aspect of the job part in the presets; an aspect not among them clears the choice.
	 */
	public void updateAspectRatio() {
		ChoiceBox<String> cb = icc.getCbAspect();
		JobPartRotate jpr = icc.getIccJobPart();
		if (cb == null || jpr == null) {
			return;
		}
		int d = gcd(jpr.getAspectW(), jpr.getAspectH());
		String aspect = (jpr.getAspectW() / d) + ":" + (jpr.getAspectH() / d);
		adjustingUi = true;
		try {
			cb.setValue(jpr.isAspectRatioLocked() && cb.getItems().contains(aspect) ? aspect : null);
		} finally {
			adjustingUi = false;
		}
	}

	private void updateEditorPreview() {
		if (updateEditor && icc.getEditor() != null) {
			icc.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
		}
	}

	/**
	 * Only when loaded on its own: sets the flip, lock and aspect controls from the job part.
	 */
	private void updateOwnControls() {
		JobPartRotate jpr = getIccJobPart();
		if (jpr == null) {
			return;
		}
		adjustingUi = true;
		try {
			if (fxRotChkFlipH != null) {
				fxRotChkFlipH.setSelected(jpr.isFlipH());
			}
			if (fxRotChkFlipV != null) {
				fxRotChkFlipV.setSelected(jpr.isFlipV());
			}
			if (fxChkLockAspectRatio != null) {
				fxChkLockAspectRatio.setSelected(jpr.isAspectRatioLocked());
			}
			if (fxTxtAspectW != null && fxTxtAspectH != null) {
				fxTxtAspectW.setText(Integer.toString(jpr.getAspectW()));
				fxTxtAspectH.setText(Integer.toString(jpr.getAspectH()));
			}
		} finally {
			adjustingUi = false;
		}
	}

	/**
	 * Takes a new preview frame (a copy of its Mat is kept) and shows the job part on it.
	 */
	public void updatePreview(final Image2Process image) {
		if (image == null || image.getMat() == null) {
			return;
		}
		i2p = image;
		if (icc != this) {
			image.setCutSection(icc.getCutSection());
		} else if (observedJob != image.getJob()) {
			// loaded on its own no panel refreshes the view on a change of the job
			if (observedJob != null) {
				observedJob.observersDataChanged.remove(jobObserver);
			}
			observedJob = image.getJob();
			observedJob.observersDataChanged.add(jobObserver);
		}
		cvt.release(originalMat);
		originalMat = cvt.clone(image.getMat());
		renderedState = null;
		updateUi();
	}

	private void updateUi() {
		if (icc == this) {
			updateOwnControls();
		}
		renderPreview();
		updateUiAngle();
		updateAspectRatio();
		updateUiCrop();
	}

	/**
	 * Sets the slider to the job part's angle and redraws the preview if the rotation changed.
	 */
	public void updateUiAngle() {
		JobPartRotate jpr = icc.getIccJobPart();
		if (jpr == null || sldtxtRotAngle == null) {
			return;
		}
		adjustingUi = true;
		try {
			sldtxtRotAngle.fxSlider.setValue(jpr.getAngle());
		} finally {
			adjustingUi = false;
		}
		renderPreview();
	}

	/**
	 * Places the crop frame (the dragged one while a drag runs) and shows the cropped size.
	 */
	public void updateUiCrop() {
		JobPartRotate jpr = icc.getIccJobPart();
		if (jpr == null) {
			return;
		}
		placeCropFrame(dragRect != null ? dragRect : jpr.getCropRect());
		Labeled lbl = icc.getLblRotCropActualSize();
		Size s = jpr.getAdjustedSize();
		if (lbl != null && s != null) {
			lbl.setText(new StringTools(getContext()).toSizeString(s.width, s.height));
		}
	}

	/**
	 * Loaded on its own nothing fills the controls from outside.
	 */
	@Override
	public boolean isAdjustingUiFromModel() {
		return false;
	}
}
