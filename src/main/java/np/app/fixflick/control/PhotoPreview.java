/*
 * Shows one still image from the job's input file in an ImageView, with four zoom modes chosen by
 * radio buttons. setJob loads the image and asks the base class's worker to run applyFilters.
 * applyFilters rebuilds a copy of the original, shrunk to the view unless zoom is 100% or 200%,
 * then runs the job's filters on a clone of it and swaps in the result. showImage and updateResize
 * post the display and sizing work to the FX thread. Changing the zoom or the scroll pane size
 * triggers both a resize and a filter pass.
 */
package np.app.fixflick.control;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.FxApp;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class PhotoPreview extends PlayerAnchorPane{
	/**
	 * When both forced sizes are positive, calcScaledMat fits the preview into them instead of the
	 * view's fit size, and -1 turns this off.
	 */
	public static double FORCED_PREVIEW_W = -1;
	public static double FORCED_PREVIEW_H = -1;
	/**
	 * 0 fit, 1 fill, 2 100%, 3 200%, as set by fxHandleTbZoom; at 2 and 3 calcScaledMat keeps full
	 * resolution.
	 */
	protected int zoom = 0;
	@FXML public RadioButton fxRbFit;
	@FXML public RadioButton fxRbFill;
	@FXML public RadioButton fxRb100;
	@FXML public RadioButton fxRb200;
	@FXML public ImageView fxImgPhoto;
	@FXML public ScrollPane fxScrollPane;
	@FXML public HBox fxHbZoom;
	HashMap<String, Object> originalMeta = null;
	protected double originalImageAspect = 1d;
	private Mat originalMat = null;
	/**
	 * Result of the last filter pass, which getImage reads on the FX thread while filter preview
	 * is on.
	 */
	private Mat filteredMat = null;
	protected Mat originalMatScaled = null;
	/**
	 * One permit, so only one caller at a time releases and rebuilds originalMatScaled.
	 */
	Semaphore getScaledSema = new Semaphore(1);
	
	public PhotoPreview(IContext ctx) {
		super(ctx);
	}
	
	
	@Override
	protected void applyFilters(){
		// With no image loaded, filtering is skipped but showImage and updateResize still run.
		if (null!=getOriginalMat()){
			List<FilterBase> filters = job.getFilters(true);
			// The scaled copy is rebuilt first so the filters work on preview-sized pixels rather
			// than the full image.
			this.calcScaledMat();
	        
			// The old result is kept here so it can be released only after filteredMat points to
			// the new one.
			Mat previousFilteredMat = this.filteredMat;
			if (null != this.originalMatScaled && this.originalMatScaled.total() > 0) {
				Image2Process i2p = new ImageReader().createI2p(job, this.cvt.clone(this.originalMatScaled));
				ImageFilterer ifilt = new ImageFilterer(job.getContext(), filters);
				ifilt.filter(i2p);
				
				this.filteredMat = i2p.getMat();
			} else {
				// With no usable scaled copy, the unfiltered full original stands in for the
				// filtered image.
				this.filteredMat = this.cvt.clone(getOriginalMat());
			}
			if (null != previousFilteredMat) {
				// Released on the FX thread, where showImage reads filteredMat.
				Platform.runLater(new Runnable(){
					@Override public void run() {
						cvt.release(previousFilteredMat);
					}});
			}
		}
        
        this.showImage();
        this.updateResize();
	}
	/**
	 * Rebuilds originalMatScaled from the original; if the semaphore is not acquired, nothing is
	 * changed.
	 */
	protected void calcScaledMat(){
		if (null==getOriginalMat()||getOriginalMat().total()==0)
			return;
		
		boolean acquired = false;
		try {
			acquired = getContext().getTools().semaTools.acquire(getScaledSema);
			if (acquired) {
				if (null != this.originalMatScaled) {
					this.cvt.release(this.originalMatScaled);
				}

				// Zoom 2 and 3 show image pixels at 1x and 2x, so they need the full-resolution
				// clone below.
				if (this.isDownsizeForPreviewAllowed()&& zoom != 2 && zoom != 3) {
					double fitW = this.fxImgPhoto.getFitWidth();
					double fitH = this.fxImgPhoto.getFitHeight();
					
					Size fitSize = this.cvt.fitIn(getOriginalMat().width(), getOriginalMat().height(),
							fitW, fitH);
					// Forced sizes replace the view's fit size computed just above.
					if (FORCED_PREVIEW_H > 0 && FORCED_PREVIEW_W > 0)
						fitSize = this.cvt.fitIn(getOriginalMat().width(), getOriginalMat().height(),
							FORCED_PREVIEW_W, FORCED_PREVIEW_H);
					this.originalMatScaled = this.cvt.resize(getOriginalMat(), fitSize);
				} else {
					this.originalMatScaled = this.cvt.clone(getOriginalMat());
				}
			}
		} finally {
			if (acquired)
				this.getScaledSema.release();
		}
	}
	/**
	 * Called on every frame by the base class's animation timer, so the flag limits the work to
	 * one thumbnail swap per request; clearing it before posting lets a new request set it again.
	 */
	@Override
	protected void doUpdateFiltersQuick() {
		if (!this.isUpdateFiltersQuickNeeded) return;
		this.isUpdateFiltersQuickNeeded = false;
		
		try{
			FxTools.getInstance(getContext()).runInUiThread(new Runnable(){
				@Override public void run() {
					fxImgPhoto.setImage(job.getThumbnailFiltered().getImage());
				}
			});
		}catch (Exception ex){
		}
	}
	
	/**
	 * Sets the ImageView fit size for the current zoom from the scroll pane size, the image size
	 * and the rotation; runs on the FX thread through updateResize.
	 */
	protected void doUpdateResize() {
		try {
			JobPartRotate jpr = job.getJobParts().getRotateCrop();
			double imgW = getOriginalMat().width();        
			double imgH = getOriginalMat().height();
			double aspect = this.originalImageAspect;
			double rotAngle = jpr.getAngle();
			
			// For a quarter turn the width, height and aspect swap, so a 4000x3000 image is laid
			// out as 3000x4000.
			if (jpr.isEnabled()&&(rotAngle == 90 || rotAngle == -90 || rotAngle == 270)) {
				aspect = 1d / this.originalImageAspect;
				imgW = getOriginalMat().height();
				imgH = getOriginalMat().width();
			}
			double paneW = this.fxScrollPane.widthProperty().get();
			double paneH = this.fxScrollPane.heightProperty().get();
			double w = imgW;
			double h = imgH;
			if (this.zoom == 0) {
				w = paneW-5;
				h = paneH-5;
			} else if (this.zoom == 1) {
				// Fill example: aspect 1.5 in a 600 px high pane gives h=600 and w=900, so the
				// pane scrolls sideways.
				if (aspect > 1) {
					h = paneH;
					w = h * aspect;
				} else {
					w = paneW;
					h = w / aspect;
				}
			} else if (this.zoom == 2) {
				// At 100% the fit size is the image size divided by the app's UI scale, e.g. 2000
				// px at scale 2 gives 1000.
				w = imgW/((FxApp)this.getContext().getApp()).getUiScale();
				h = imgH/((FxApp)this.getContext().getApp()).getUiScale();
			} else if (this.zoom == 3) {
				w = 2*imgW/((FxApp)this.getContext().getApp()).getUiScale();
				h = 2*imgH/((FxApp)this.getContext().getApp()).getUiScale();
			}
			this.fxImgPhoto.setFitHeight(h);
			this.fxImgPhoto.setFitWidth(w);
		} catch (Exception ex) {
			log(ex);
		}
	}
	
	/**
	 * Zoom was changed
	 */
	@FXML public void fxHandleTbZoom(){
		// If no button is selected, Fit is selected again and zoom falls back to 0.
		if (this.fxRbFit.isSelected())
			this.zoom = 0;
		else if (this.fxRbFill.isSelected())
			this.zoom = 1;
		else if (this.fxRb100.isSelected())
			this.zoom = 2;
		else if (this.fxRb200.isSelected())
			this.zoom = 3;
		else{
			this.fxRbFit.setSelected(true);
			this.zoom = 0;
		}
		
		this.updateResize();
		// Filters are recomputed too, because zoom decides whether the preview is downscaled.
		this.updateFilters();
    }
	
	/**
	 * Returns a new Image2Process holding a clone of the original, fitted into a fitWidth by
	 * fitWidth square when fitWidth is positive; on failure the clone is released and null
	 * returned.
	 */
	@Override public Image2Process getCurrentImage(int fitWidth){
		Mat mat=null;
		try{
			mat = this.cvt.clone(getOriginalMat());
			if (fitWidth>0){
				Mat res = this.cvt.resize(mat, this.cvt.fitIn(mat.size().width, mat.size().height, fitWidth, fitWidth));
				this.cvt.release(mat);
				mat=res;
			}
			return new Image2Process(0, 0, mat, this.job);
		}catch (Exception ex){
			this.cvt.release(mat);
			return null;
		}
	}
	
	/**
	 * Picks the unfiltered original or filteredMat according to isPreviewFilters; returns null and
	 * logs on any error.
	 */
	private Image getImage(){
		try {
			Mat img = this.getMatForPreviewNoFilters();
			
			if (isPreviewFilters) {
				img = this.filteredMat;
			}
			return fxcvt.getImage(img);
		} catch (Exception ex) {
			log(ex);
			return null;
		}
	}
	@Override public ImageView getImageView(){
		return this.fxImgPhoto;
	}
	@Override protected ImageView getMainImageView() {
		return this.fxImgPhoto;
	}
	protected Mat getMatForPreviewNoFilters() {
		return this.originalMat;
	}


	protected Mat getOriginalMat() {
		return this.originalMat;
	}

	/**
	 * Puts the four zoom buttons in one group with Fit selected, makes scroll pane resizes trigger
	 * resize and filtering, and hooks up the mouse handlers for image data observers.
	 */
	@FXML public void initialize(){
		ToggleGroup tg = new ToggleGroup();
		if (null!=this.fxRbFit){
			this.fxRbFit.setSelected(true);
			this.fxRbFit.setToggleGroup(tg);
			this.fxRbFill.setToggleGroup(tg);
			this.fxRb100.setToggleGroup(tg);
			this.fxRb200.setToggleGroup(tg);
		}
		
		ChangeListener<Number> listener = new ChangeListener<Number>() {
			@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue,
					Number newValue) {
				updateResize();
				updateFilters();
			}
		};
		if (null!=this.fxScrollPane){
			this.fxScrollPane.widthProperty().addListener(listener);
			this.fxScrollPane.heightProperty().addListener(listener);
		}

		this.initImageDataProviding();
	}

	/**
	 * Subclasses may return false to filter at full resolution at every zoom.
	 */
	protected boolean isDownsizeForPreviewAllowed() {
		return true;
	}

	protected Mat loadOriginalMat(){
		String filename = this.job.getInputFile().getFileName();
		return this.cvt.loadImage(filename);
	}
	
	/**
	 * originalMat must be loaded before the aspect and metadata are read from it; updateImage then
	 * starts the filter pass on the worker.
	 */
	@Override public void setJob(Job job){
		this.job = job;
		
		this.originalMat = loadOriginalMat();
		this.originalImageAspect = (float) getOriginalMat().width() / getOriginalMat().height();
		ImageReader ir = new ImageReader();
		Image2Process i2p = ir.createI2p(job, getOriginalMat());
		this.originalMeta = i2p.getMeta();
		updateImage();
	}
	
	/**
	 * Redraws from the stored matrices without recomputing the filters.
	 */
	@Override public void setPreviewFilters(boolean isPreview){
		super.setPreviewFilters(isPreview);
		showImage();
	}
	
	/**
	 * Only stores the level; the buttons and the view size stay as they are until the next resize.
	 */
	public void setZoom(int zoomlevel) {
		this.zoom = zoomlevel;
		
	}
	/**
	 * Hides the loading indicator and sets the image on the FX thread, where filteredMat is read
	 * and released.
	 */
	private void showImage() {
		Platform.runLater(new Runnable(){
			@Override public void run() {
				if (null!=fxImgLoad)
					fxImgLoad.setVisible(false);
				Image image = getImage();
				fxImgPhoto.setImage(image);
			}});
	}
	/**
	 * Does nothing until an image is loaded.
	 */
	private void updateResize(){
		if (null==getOriginalMat())
			return;
		Platform.runLater(new Runnable(){
			@Override public void run() {
				doUpdateResize();
			}});
	}
}
