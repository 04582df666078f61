/*
 * Lets the user paint a mask over a video view and stores it in the job. Four canvases of mask
 * size do the work. `maskCanvas` holds the committed mask, `maskCanvasTempBrushStroke` the stroke
 * in progress, and `brushSizeCanvas` the cursor outline. `showingCanvas` composites the other
 * three into `showingImg`, which `maskIv` displays. An AnimationTimer polls the mouse position
 * each frame and paints; a primary-button release merges the stroke into the mask and a worker
 * converts it to a float array for the job. `setCanvas` must run before any mouse handling or
 * drawing method, and `readJob` after it.
 */
package np.app.fixflick.control.filterpanels;

import java.util.concurrent.Semaphore;

import javafx.animation.AnimationTimer;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;

import np.app.fixflick.control.VideoEditor;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.AppFace;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CanvasController extends CvContextOwner {

	/**
	 * Upper limit for either mask dimension; larger videos are fitted inside 1000×1000 by
	 * `setCanvas`.
	 */
	private final static int MAX_MASK_SIZE = 1000;
	public static final int MODE_NONE = 0;
	public static final int MODE_PAINT_VIDEO = 1;
	public static final int MODE_PAINT_STATIC = 2;
	/**
	 * Outline width is scaled by brush size, e.g. size 50 gives 6·50/100 = 3 px.
	 */
	private static final double BRUSH_SIZE_LINE_WIDTH = 6;
	public static Image IMG_PLAY_PATTERN = new Image(
			AppFace.get().getImageResource("playpattern.png").toExternalForm());
	public static Image IMG_PAUSE_BRUSH = new Image(
			AppFace.get().getImageResource("icon-paint-pause.png").toExternalForm());
	public static Image IMG_PLAY_BRUSH = new Image(
			AppFace.get().getImageResource("icon-paint-play.png").toExternalForm());

	
	private int mode = 0;
	private Canvas maskCanvas = null;
	private Canvas maskCanvasTempBrushStroke = null;
	private Canvas brushSizeCanvas = null;
	private Canvas showingCanvas = null;
	private ImageView videoIv = null;
	private ImageView maskIv = null;
	private Size maskSize = null;
	private double videoAspect = 1.0;
	
	private WritableImage maskImg = null;
	private WritableImage maskImgTempBrushStroke = null;
	private WritableImage brushSizeImg = null;
	private final FxCvTools fxcvt;
	private WritableImage showingImg = null;
	/**
	 * Current dab image. It is drawn centered at each step point of a stroke and measured for the
	 * cursor outline.
	 */
	Image brushPaint;
	long lastPaint = System.currentTimeMillis();
	private final SnapshotParameters sp = new SnapshotParameters();

	AnimationTimer loop;
	Point2D mouseLocation = new Point2D(0, 0);
	Point2D releaseMouseLocation = new Point2D(0, 0);
	
	boolean mousePressed = false;
	Point2D prevMouseLocation = new Point2D(0, 0);

	boolean showMask = false;
	private boolean mouseEntered = false;
	private int brushShape = 0;

	private final VideoEditor editor;

	/**
	 * Set while a worker writes the mask so `handleJobDataChanged` does not reload the mask this
	 * controller just wrote.
	 */
	private boolean isWritingMaskToJob = false;

	/**
	 * Single permit, so only one worker converts and stores a mask at a time.
	 */
	private final Semaphore setMaskSema = new Semaphore(1);

	/**
	 * Top-left corner of the last dab of the current press. It is reset to null when the primary
	 * button is up, so the first dab of a new press is never skipped.
	 */
	Point2D lastPaintDuringThisPress = null;

	private double brushOpacity = 1;

	private double brushHardness = 1;

	private double brushSize = 1;

	private FilterPanelMask maskPanel = null;

	public CanvasController(VideoEditor editor) {
		super(editor.getContext());
		this.editor = editor;
		fxcvt = FxCvTools.getInstance(getContext());
		// Default brush is a white circle of radius 1; hardness 10 is above 0.99, so it gets no
		// blur.
		brushPaint = new BrushCreator(getContext()).createBrush(0, 10, 1, BrushCreator.COLOR_VIDEO);
		sp.setFill(Color.TRANSPARENT);
		startAnimation();
		setMode(0);
	}

	/**
	 * Each call registers another observer on the job's additional data.
	 */
	private void addJobDataListener() {
		Job job = editor.getJob();
		job.getAdditionalData().obsDataChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				handleJobDataChanged();
			}
		});
	}

	private void addListeners() {
		maskIv.setOnScroll(new EventHandler<javafx.scene.input.ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				ScrollEvent se = event;
				handleMouseWheel(se.getDeltaX(), se.getDeltaY());
				event.consume();
			}
		});
		maskIv.addEventFilter(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				mouseEntered = true;
			}
		});
		maskIv.addEventFilter(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				mouseEntered = false;
				clearBrushSize();
				combineBrushMaskCanvasForDisplay();
			}
		});
		maskIv.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (mode != MODE_NONE &&  event.getButton() ==  MouseButton.PRIMARY) {
					releaseMouseLocation = new Point2D(event.getX(), event.getY());
					setMaskToJob();
				}
			} 
		});
		maskIv.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				
				if (event.isSecondaryButtonDown()) {
					handleRightClick();
				} else if (event.isPrimaryButtonDown() && event.isShiftDown()) {
					paintLine(event.getX(), event.getY());
				} 
			}
		});
		// Records position and button state from every mouse event. Coordinates at or below 0 are
		// ignored, so (0,0) can serve as "no point yet" elsewhere.
		maskIv.addEventFilter(javafx.scene.input.MouseEvent.ANY, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.getX() > 0 && event.getY() > 0) {
					mouseLocation = new Point2D(event.getX(), event.getY());
					mousePressed = event.isPrimaryButtonDown();
					if (!mousePressed) {
						lastPaintDuringThisPress = null;
					}
				}
			}
		});
	}

	/**
	 * Draws the stroke onto the mask at `brushOpacity`, refreshes `maskImg`, then clears the
	 * stroke canvas and image. The stroke must be cleared, or the composite would draw it again on
	 * top of the mask.
	 */
	private void addTempBrushStrokeToMask() {
		GraphicsContext gcMask = maskCanvas.getGraphicsContext2D();
		gcMask.setGlobalAlpha(brushOpacity);
		gcMask.drawImage(maskImgTempBrushStroke, 0, 0);
		snapshot(maskCanvas, maskImg);
		
		GraphicsContext gcBrush = maskCanvasTempBrushStroke.getGraphicsContext2D();
		gcBrush.clearRect(0, 0, (int) maskImgTempBrushStroke.getWidth(), (int) maskImgTempBrushStroke.getHeight());
		snapshot(maskCanvasTempBrushStroke, maskImgTempBrushStroke);
	}
	
	private void clearBrushSize() {
		GraphicsContext gc = brushSizeCanvas.getGraphicsContext2D();
		gc.setFill(Color.TRANSPARENT);
		gc.clearRect(0, 0, brushSizeCanvas.getWidth(), brushSizeCanvas.getHeight());
		SnapshotParameters spp = new SnapshotParameters();
		spp.setFill(Color.TRANSPARENT);
		snapshot(brushSizeCanvas, brushSizeImg);
	}
	
	/**
	 * Composites the display: a black background, then the mask at the overlay alpha, with the
	 * play pattern multiplied over it. The stroke follows at `brushOpacity` and the cursor outline
	 * at full alpha on top. The old blend mode is restored so the later layers are not multiplied.
	 */
	private void combineBrushMaskCanvasForDisplay() {
		GraphicsContext gc = showingCanvas.getGraphicsContext2D();
		gc.setGlobalAlpha(1.0);
		gc.setFill(Color.BLACK);
		gc.fillRect(0, 0, showingCanvas.getWidth(), showingCanvas.getHeight());
		BlendMode oldBlendMode = gc.getGlobalBlendMode();
		
		gc.setGlobalAlpha(CanvasControllerConsts.ALPHA_MASK_OVERLAYS);
		gc.drawImage(maskImg, 0, 0);
		gc.setGlobalBlendMode(BlendMode.MULTIPLY);
		gc.drawImage(IMG_PLAY_PATTERN, 0, 0);
		gc.setGlobalBlendMode(oldBlendMode);
		
		gc.setGlobalAlpha(brushOpacity);
		gc.drawImage(maskImgTempBrushStroke, 0, 0);
		gc.setGlobalAlpha(1.0);
		gc.drawImage(brushSizeImg, 0, 0);
		
		snapshot(showingCanvas, showingImg);
	}

	private void fill(Color c) {
		GraphicsContext gc = maskCanvas.getGraphicsContext2D();
		gc.setFill(c);
		gc.setGlobalAlpha(1.0);
		gc.fillRect(0, 0, maskCanvas.getWidth(), maskCanvas.getHeight());
		snapshot(maskCanvas, maskImg);
		combineBrushMaskCanvasForDisplay();
	}
	
	/**
	 * Fills the whole mask with the static colour (black) and commits it to the job.
	 */
	public synchronized void fillStatic() {
		fill(BrushCreator.COLOR_STATIC);
		setMaskToJob();
	}
	
	public synchronized void fillVideo() {
		fill(BrushCreator.COLOR_VIDEO);
		setMaskToJob();
	}
	
	public WritableImage getMaskImg() {
		return maskImg;
	}

	private Image getPaintBrush() {
		return brushPaint;
	}
	
	/**
	 * Spacing in mask pixels between dabs. It shrinks with hardness: size 20 at hardness 0 gives
	 * 20/1 = 20. At hardness 1 it gives 20/(1+19) = 1, and at hardness 0.5 it gives 20/10.5 → 1.
	 */
	private int getPaintBrushDistance() {
		double dist = Math.max(1, brushSize);
		dist = dist / (1 + (dist - 1) * brushHardness);
		return  (int) dist;
	}

	/**
	 * Ratio of displayed pixels to mask pixels. If the fit box is wider than the video's aspect,
	 * height limits the fit. For example, an 800×400 box (aspect 2) with 16:9 video gives 400 /
	 * mask height.
	 */
	private double getScale() {
		double fitw = videoIv.getFitWidth();
		double fith = videoIv.getFitHeight();
		double aspect = fitw / fith;
		double scale = 1;
		if (aspect > videoAspect)
			scale = fith / maskSize.height;
		else 
			scale = fitw / maskSize.width;
		return scale;
	}


	/**
	 * Reload is marshalled onto the UI thread because it draws on canvases.
	 */
	private void handleJobDataChanged() {
		if (!isWritingMaskToJob) {
			FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
				@Override
				public void run() {
					loadMaskFromJob();
				}
			});	
		}
	}

	/**
	 * Only the wheel direction is used: each event adjusts the brush by ±0.04 on x and ±4 on y.
	 */
	private void handleMouseWheel(double x, double y) {
		if (maskPanel != null) {
			x = Math.signum(x) * 0.04;
			y = Math.signum(y)*4;
			maskPanel.adjustBrush(x, y);
		}
	}

	private void handleRightClick() {
		if (maskPanel != null)
			maskPanel.switchBrush();
	}

	/**
	 * Every canvas and image gets the mask size so they can be composited at (0,0) without
	 * scaling; the mask starts filled with the video colour.
	 */
	private void initElements() {
		double width = maskSize.width;
		double height = maskSize.height;
		brushSizeImg = new WritableImage((int) width, (int) height);
		maskImg = new WritableImage((int) width, (int) height);
		showingImg = new WritableImage((int) width, (int) height);
		maskIv.setImage(showingImg);
		
		maskCanvas = new Canvas();
		maskCanvas.setWidth(width);
		maskCanvas.setHeight(height);
		
		maskCanvasTempBrushStroke = new Canvas();
		maskCanvasTempBrushStroke.setWidth(width);
		maskCanvasTempBrushStroke.setHeight(height);
		maskImgTempBrushStroke = new WritableImage((int)width, (int)height);
		
		brushSizeCanvas = new Canvas();
		brushSizeCanvas.setWidth(width);
		brushSizeCanvas.setHeight(height);
		
		showingCanvas = new Canvas();
		showingCanvas.setWidth(width);
		showingCanvas.setHeight(height);
		
		fill(BrushCreator.COLOR_VIDEO);
	}

	/**
	 * After `maskImg` is inverted in place, it is drawn back into `maskCanvas` so the canvas
	 * matches it. Otherwise the next snapshot of `maskCanvas` would bring back the old mask.
	 */
	public void invert() {
		FxTools.getInstance(getContext()).invert(maskImg);
		GraphicsContext g2d = maskCanvas.getGraphicsContext2D();
		g2d.setGlobalAlpha(1.0);
		g2d.drawImage(maskImg, 0, 0);
		combineBrushMaskCanvasForDisplay();
		setMaskToJob();
	}

	/**
	 * A null or empty job mask leaves the current canvas untouched. Otherwise the float mask is
	 * rendered at canvas size and drawn over it.
	 */
	private void loadMaskFromJob() {
		Job job = editor.getJob();
		float[] mask = job.getJobParts().getMaskedOverlay().getMask();
		if (mask != null && mask.length > 0) {
			MaskMakerFx mm = new MaskMakerFx(getContext());
			Image maskImage = mm.getMask(mask, (int) maskCanvas.getWidth(), (int) maskCanvas.getHeight());
			GraphicsContext gc = maskCanvas.getGraphicsContext2D();
			gc.setGlobalAlpha(1.0);
			gc.drawImage(maskImage, 0, 0);
			snapshot(maskCanvas, maskImg);
			combineBrushMaskCanvasForDisplay();
			showMask();
		}
	}

	/**
	 * Converts both endpoints to mask pixels, then steps from start to end, `mult` along the
	 * longer axis and proportionally along the shorter one, for at most 2000 dabs. Example:
	 * (0,0)→(10,5) with mult 2 gives steps sx=2, sy=1. The dabs fall at (0,0), (2,1), (4,2),
	 * (6,3), (8,4) and (10,4); there y stops because 1 < 2, and the loop ends.
	 */
	private void paint(GraphicsContext gc, double x0, double y0, double x1, double y1) {
		Image brush = getPaintBrush();
		double scale = getScale();
		x0 = x0 / scale;
		y0 = y0 / scale;
		x1 = x1 / scale;
		y1 = y1 / scale;
		double sx = x0 < x1 ? 1 : -1;
		double sy = y0 < y1 ? 1 : -1;

		int mult = getPaintBrushDistance();
		sx = sx * mult;
		sy = sy * mult;
		double deltax = Math.abs(x1 - x0);
		double deltay = Math.abs(y1 - y0);

		if (deltax > deltay) {
			double scaley = deltay / deltax;
			scaley = Math.max(scaley, 0.001);
			sy = sy * scaley;
		} else if (deltay > deltax) {
			double scalex = deltax / deltay;
			scalex = Math.max(scalex, 0.001);
			sx = sx * scalex;
		}

		double sizex = brush.getWidth();
		double sizey = brush.getHeight();
		
		for (int count = 0; count < 2000; count++) {
			double paintX = x0 - sizex / 2;
			double paintY = y0 - sizey / 2;
			
			// skip dabs too close to the previous one of this press
			if (lastPaintDuringThisPress == null
					|| Math.abs(paintX - lastPaintDuringThisPress.getX()) >= mult
					|| Math.abs(paintY - lastPaintDuringThisPress.getY()) >= mult) {
				gc.drawImage(brush, paintX, paintY);
				lastPaintDuringThisPress = new Point2D(paintX, paintY);
			}
			
			double absx = Math.abs(x1 - x0);
			double absy = Math.abs(y1 - y0);
			
			// Stops once both remaining distances are under one step; each axis only advances
			// while its own distance is at least `mult`.
			if (absx < mult && absy < mult)
				break;
			if (absx >= mult)
				x0 += sx;
			if (absy >= mult)
				y0 += sy;
		}
	}

	/**
	 * Paints the segment from the previous frame's point to this one onto the stroke canvas. It
	 * only paints while the primary button is down, in a paint mode, and after a previous point
	 * has been recorded.
	 */
	private boolean paintBrush(double x, double y) {
		if (mode != MODE_NONE && mousePressed) {
			double x0 = prevMouseLocation.getX();
			double y0 = prevMouseLocation.getY();
			if (x0 > 0 && y0 > 0) {
				GraphicsContext gcBrushStroke = maskCanvasTempBrushStroke.getGraphicsContext2D();
				paint(gcBrushStroke, x0, y0, x, y);
				snapshot(maskCanvasTempBrushStroke, maskImgTempBrushStroke);		
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Redraws the cursor outline at the pointer in mask pixels, square or round to match
	 * `brushShape`, with the mode icon inside. In any paint mode it returns true, so the composite
	 * is refreshed every frame.
	 */
	private boolean paintBrushSize(double x, double y) {
		if (mode != MODE_NONE) {
			double scale = getScale();
			x = x / scale;
			y = y / scale;
			Image brush = getPaintBrush();
			double sizex = brush.getWidth();
			double sizey = brush.getHeight();
			GraphicsContext gc = brushSizeCanvas.getGraphicsContext2D();
			
			gc.clearRect(0, 0, brushSizeCanvas.getWidth(), brushSizeCanvas.getHeight());
			gc.setStroke(Color.WHITE);
			gc.setLineWidth(BRUSH_SIZE_LINE_WIDTH * brushSize / 100);
			if (brushShape == BrushCreator.SHAPE_SQUARE)
				gc.strokeRect(x - sizex/2, y - sizey/2, sizex, sizey);
			else 
				gc.strokeOval(x - sizex/2, y - sizey/2, sizex, sizey);
			paintBrushSizeImage(gc, x, y, sizex, sizey);
			
			snapshot(brushSizeCanvas, brushSizeImg);
			return true;
		}
		return false;
	}

	/**
	 * The icon is 66% of the brush size and centered on the pointer; MODE_NONE draws nothing.
	 */
	private void paintBrushSizeImage(GraphicsContext gc, double x, double y, double brushsizex, double brushsizey) {
		double imgsizex = brushsizex * 0.66;
		double imgsizey = brushsizey * 0.66;
		if (mode == MODE_PAINT_STATIC) {
			gc.drawImage(IMG_PAUSE_BRUSH, 
					x - imgsizex/2, y - imgsizey/2, imgsizex, imgsizey);
		} else if (mode == MODE_PAINT_VIDEO) {
			gc.drawImage(IMG_PLAY_BRUSH, 
					x - imgsizex/2, y - imgsizey/2, imgsizex, imgsizey);
		}
	}

	/**
	 * A shift-click draws a straight segment from the last release point to the click. Coordinates
	 * are first scaled from mask-view to video-view, then `paint` divides by `getScale` to reach
	 * mask pixels.
	 */
	private void paintLine(double x, double y) {
		// Same mask-view to video-view conversion as the animation loop.
		double scale = videoIv.getFitWidth() / maskIv.getFitWidth();
		if (maskImg.getHeight() > maskImg.getWidth())
			scale = videoIv.getFitHeight() / maskIv.getFitHeight();
		x = x * scale;
		y = y * scale;
		double x0 = releaseMouseLocation.getX() * scale;
		double y0 = releaseMouseLocation.getY() * scale;
		// `releaseMouseLocation` starts at (0,0), so nothing is drawn before the first primary
		// release.
		if (x0 > 0 && y0 > 0) {
			GraphicsContext gcBrushStroke = maskCanvasTempBrushStroke.getGraphicsContext2D();
			paint(gcBrushStroke, x0, y0, x, y);
			snapshot(maskCanvasTempBrushStroke, maskImgTempBrushStroke);
			combineBrushMaskCanvasForDisplay();
		}
	}
	
	/**
	 * The listener is attached before loading so later job changes also reach the canvas.
	 */
	public void readJob() {
		addJobDataListener();
		loadMaskFromJob();
	}
	
	/**
	 * Only stores the values. Opacity is applied when a stroke is composited or committed, and
	 * hardness and size only affect dab spacing here.
	 */
	public void setBrushes(Image imgBrush, int shape, double opacity, double hardness, double size) {
		this.brushPaint = imgBrush;
		this.brushShape = shape;
		this.brushOpacity = opacity;
		this.brushHardness = hardness;
		this.brushSize = size;
	}
	
	public void setCanvas(ImageView videoIv, ImageView maskIv, Size videoSize) {
		this.videoIv = videoIv;
		this.maskIv = maskIv;
		this.maskSize = videoSize;
		// The aspect uses the original video size, while the canvases use the capped `maskSize`.
		if ((videoSize.width > MAX_MASK_SIZE || videoSize.height > MAX_MASK_SIZE)) 
			maskSize = cvt.fitIn(videoSize.width, videoSize.height,  MAX_MASK_SIZE, MAX_MASK_SIZE);
		this.videoAspect = videoSize.width / videoSize.height;
		initElements();
		addListeners();
		setMode(0);
	}
	
	public void setMaskPanel(FilterPanelMask maskPanel) {
		this.maskPanel = maskPanel;
	}

	/**
	 * Merges the stroke on the calling thread, then a worker converts `maskImg` to a Mat, back to
	 * an image, and to a float array for the job's masked overlay. The second Runnable asks the
	 * editor to refresh its filter cache and current frame.
	 */
	private void setMaskToJob() {
		addTempBrushStrokeToMask();
		
		FxTools.getInstance(getContext()).runInWorker(new Runnable() {
			@Override
			public void run() {
				try {
					// The flag is set before `setMask` so the data-changed notification it may
					// cause is ignored by `handleJobDataChanged`.
					getContext().getTools().semaTools.acquire(setMaskSema);
					isWritingMaskToJob = true;
					Job job = editor.getJob();
					Image maskImage = getMaskImg();
					Mat maskMat = fxcvt.getMat(maskImage);
					MaskMakerFx mm = new MaskMakerFx(getContext());
					float[] mask = mm.getMask(fxcvt.getImage(maskMat));
					maskMat.release();
					job.getJobParts().getMaskedOverlay().setMask(mask, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					setMaskSema.release();
					isWritingMaskToJob = false;
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				editor.updateFilterCacheAndShowCurrentFrameDelayed();
			}
		});
	}

	/**
	 * Before `setCanvas` there is no view yet, so only the mode is stored; paint modes use a
	 * crosshair cursor.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (maskIv == null)
			return;
		if (mode == MODE_NONE) {
			maskIv.setCursor(Cursor.DEFAULT);
			showMask();
		} else {
			maskIv.setCursor(Cursor.CROSSHAIR);
			showMask();
		}
	}

	public void setShowMask(boolean show) {
		showMask = show;
		showMask();
	}

	/**
	 * The overlay is visible while painting or when the mask was explicitly asked to be shown.
	 */
	private void showMask() {
		maskIv.setVisible(mode != MODE_NONE || showMask);
	}
	
	/**
	 * Copies the canvas into the given image with a transparent background; snapshot exceptions
	 * are swallowed.
	 */
	private void snapshot(Canvas canvas, WritableImage wi) {
		try {
			canvas.snapshot(sp, wi);
		} catch (Exception ex) {
		
		}
	}

	/**
	 * Each frame while the pointer is over the view, the pointer position is scaled to video-view
	 * coordinates. The stroke is extended from the previous frame's point, the previous point is
	 * updated, and the cursor outline is redrawn. The display is recomposited only if something
	 * was drawn.
	 */
	private void startAnimation() {
		loop = new AnimationTimer() {

			@Override
			public void handle(long now) {
				if (mouseEntered) {
					double x1 = mouseLocation.getX();
					double y1 = mouseLocation.getY();
					
					double scale = videoIv.getFitWidth() /  maskIv.getFitWidth();
					if (maskImg.getHeight() > maskImg.getWidth())
						scale = videoIv.getFitHeight() /  maskIv.getFitHeight();
					x1 = x1 * scale;
					y1 = y1 * scale;
					
					boolean painted = false;
					if (x1 > 0 && y1 > 0) {
						painted = painted || paintBrush(x1, y1);
						prevMouseLocation = new Point2D(x1, y1);
					}
					
					// `paintBrushSize` is called first so it runs even when a stroke was already
					// painted.
					painted = paintBrushSize(x1, y1) || painted;
					if (painted)
						combineBrushMaskCanvasForDisplay();
				}
			}
		};
		loop.start();
	}

	/**
	 * Stops the per-frame loop, so mouse movement no longer paints or updates the outline.
	 */
	public void stopPainting() {
		loop.stop();
	}
}
