/*
 * Previews one image for an icon animation editor, building on PhotoPreview. setEditor attaches an
 * observer to the editor's job, so job changes refresh the canvas background, the play button
 * state and the padding around the image. Play builds an ImageAnimator from the job's animate
 * settings and starts it again after each run until the loop count is reached. The BorderPane's
 * four side panes are sized so the fitted image sits centred in the scroll pane, shifted by any
 * canvas extension the preset reports. A non-null runningImageAnimator is the playing state, and
 * obsPlayingAnimation observers are invoked when playback starts and when it stops.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.op.opencv.JMat;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FrameHandlerNull;
import org.op.tools.fx.animate.IFrameHandler;
import org.op.tools.fx.animate.ImageAnimator;
import org.op.tools.fx.animate.animatefx.AnimatorFactory;
import org.op.tools.observers.Delegs;
import org.op.video.job.FileCollectionJob;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.job.jobparts.JobPartColorMap;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class IconAnimatorPreview extends PhotoPreview {
	IEditor editor;
	private Delegs.VoidObserver jobObserver=null;
    @FXML public Button fxBtnCrop;
	@FXML public Button fxBtnPlay;
	@FXML public HBox fxHbZoom;
	@FXML public HBox fxHbPreview;
	@FXML public HBox fxHbCanvasBackground;
	@FXML public StackPane fxStackPhotoBg;
	@FXML public BorderPane fxBorderPane;
	public List<Delegs.VoidObserver> obsPlayingAnimation=new ArrayList<Delegs.VoidObserver>();
	private int countAnimationsPlayed=0;
	/**
	 * When false, pressing the button during playback only swaps the button id; the animation
	 * keeps running until its count is reached.
	 */
	private boolean canStopAnimation=true;
	ImageAnimator runningImageAnimator=null;

	public IconAnimatorPreview(IContext ictx) {
		super(ictx);
	}
	/**
	 * Filters are skipped until an editor is set and reports that its initialisation has finished.
	 */
	@Override protected void applyFilters() {
		if (editor!=null && editor.isInitFinished()) {
			updateCanvasBackground();
			super.applyFilters();
		}
	}
	/**
	 * No scaling takes place here: the scaled mat is a clone of the original, made once and kept
	 * while it is non-null. The semaphore guards that creation, and a failed acquire returns with
	 * nothing done.
	 */
	@Override protected void calcScaledMat() {
		if (cvt.isEmpty(getOriginalMat())) {
			return;
		}
		boolean acquired = false;
		try {
			acquired = getContext().getTools().semaTools.acquire(this.getScaledSema);
			if (!acquired) {
				return;
			}
			if (originalMatScaled==null) {
				originalMatScaled=cvt.clone(getOriginalMat());
			}
		}
		finally {
			if (acquired)
				getScaledSema.release();
		}
	}
	/**
	 * Each call asks the factory for a fresh animator from the current preset, so preset changes
	 * take effect on the next repeat. If animation is disabled or the factory returns null,
	 * nothing starts and no observers fire, and the button keeps the stop id set by
	 * fxHandleBtnPlay.
	 */
	private void doPlayAnimation(final int playCount) {
		IFrameHandler frameHandler=new FrameHandlerNull();
		final JobPartAnimate jpa=getJobPartAnimate();
		if (jpa.isEnabled()) {
			runningImageAnimator=AnimatorFactory.getAnimator(getContext(), jpa.getPresetName(), jpa.isExtendCanvas(), false, fxImgPhoto);
			if (runningImageAnimator!=null) {
				updateCanvasCover();
				triggerPlayingAnimation();
				// The finish callback counts the run, then either stops or calls back into this
				// method for the next run.
				runningImageAnimator.animate(fxImgPhoto, frameHandler, new Runnable() { public void run() {handleAnimationFinished(playCount);} }, false, null, jpa.getSpeed());
			}
		}
	}
	@Override
	protected void doUpdateResize() {
		super.doUpdateResize();
		updateCanvasCover();
	}
	@FXML public void fxHandleBtnCrop() {
		stopAnimation();
		editor.getFiltersPanel().fpRotate.fxHandleBtnCropInDialog();
		job.getJobParts().getRotateCrop().setEnabled(true);
	}
	@FXML public void fxHandleBtnPlay() {
		if (!isPlayingAnimation()) {
			fxBtnPlay.setId("iconpreview_btn_stop");
			final OutputSettings os=editor.getJob().getOutputSettings();
			// With looping off, the animation plays once. With looping on, it plays the configured
			// count, where 0 repeats until stopped (see handleAnimationFinished).
			int loopCount=os.getLoopCount();
			if (!os.isLoop()) {
				loopCount=1;
			}
			playAnimation(loopCount,true);
		}
		else {
			fxBtnPlay.setId("iconpreview_btn_play");
			if (canStopAnimation) {
				stopAnimation();
			}
		}
	}
	@Override public void fxHandleChkPreview() {
		super.fxHandleChkPreview();
	}
	@Override public int getImageDataProvideRadius() {
		return 1;
	}
	private JobPartAnimate getJobPartAnimate() {
		return editor.getJob().getJobParts().getAnimate();
	}
	private JobPartColorMap getJobPartColormap() {
		return editor.getJob().getJobParts().getColorMap();
	}
	/**
	 * With a count of 3, the first two finishes each start another run, and the third finish stops
	 * playback.
	 */
	private void handleAnimationFinished(int neededAnimations) {
		countAnimationsPlayed++;
		// a needed count of 0 repeats forever
		if ((neededAnimations!=0) && (countAnimationsPlayed==neededAnimations)) {
			stopAnimation();
		}
		else {
			doPlayAnimation(neededAnimations);
		}
	}
	@Override
	public void initialize() {
		super.initialize();
		// Any change to the fit size or to the shown image centres the image again.
		fxImgPhoto.fitWidthProperty().addListener(new ChangeListener<Number>(){
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateCanvasCover();
			}});
		fxImgPhoto.fitHeightProperty().addListener(new ChangeListener<Number>(){
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateCanvasCover();
			}});
		fxImgPhoto.imageProperty().addListener(new ChangeListener<Image>(){
			@Override
			public void changed(ObservableValue<? extends Image> observable, Image oldValue, Image newValue) {
				updateCanvasCover();
			}});
	}
	@Override
	protected boolean isDownsizeForPreviewAllowed() {
		return false;
	}
	public boolean isPlayingAnimation() {
		return runningImageAnimator!=null;
	}

	@Override
	protected Mat loadOriginalMat() {
		String filename=job.getInputFile().getFileName();
		if (job instanceof FileCollectionJob) {
			FileCollectionJob fcj=(FileCollectionJob)job;
			// For a collection job, the first project file replaces the input file name, so that
			// list must not be empty.
			filename=fcj.getProjectFiles().get(0);
		}
		JMat orig=cvt.loadImageBgra(filename);
		// Once the cleaned copy exists, the unprocessed mat is released, leaving only the returned
		// mat.
		if (job.getJobParts().getColorMap().doRemoveJpegArtifacts()) {
			JMat artifact=cvt.removeJpegArtifacts(orig);
			cvt.release(orig);
			orig=artifact;
		}
		return orig;
	}
	public void playAnimation(final int playCount, boolean canStop) {
		// The counter is reset so that handleAnimationFinished counts this play from zero.
		countAnimationsPlayed=0;
		canStopAnimation=canStop;
		doPlayAnimation(playCount);
	}
	/**
	 * The job of the editor is observed until the next setEditor or dispose.
	 */
	public void setEditor(IEditor iedit) {
		// The observer is detached from the previous editor's job first, so that job stops
		// refreshing this preview. One observer instance is added to both the data-changed and
		// data-reset lists.
		removeJobObserver();
		this.editor=iedit;
		jobObserver=new Delegs.VoidObserver() { @Override public void invoke() {updateFromJob();}};
		editor.getJob().observersDataChanged.add(jobObserver);
		editor.getJob().observersDataReset.add(jobObserver);
		updateFromJob();
	}
	private void removeJobObserver() {
		if (editor!=null && jobObserver!=null) {
			editor.getJob().observersDataChanged.remove(jobObserver);
			editor.getJob().observersDataReset.remove(jobObserver);
		}
		jobObserver=null;
	}
	@Override public void dispose() {
		removeJobObserver();
		super.dispose();
	}
	/**
	 * With no animator running, stop() on null throws after the button id is reset. The catch then
	 * ends the method, so the observers are not invoked.
	 */
	private void stopAnimation() {
		try {
			fxBtnPlay.setId("iconpreview_btn_play");
			runningImageAnimator.stop();
			runningImageAnimator=null;
			triggerPlayingAnimation();
		}
		catch (Exception ex) {
		}
	}
	private void triggerPlayingAnimation() {
		for (Delegs.VoidObserver obs : obsPlayingAnimation) {
			obs.invoke();
		}
	}

	private void updateCanvasBackground() {
		// Chooses the background. It is transparent when the colour map is off, and checkered when
		// the background colour is partly transparent and the codec supports transparency. It is
		// white when the colour is partly transparent but the codec does not support it, and
		// otherwise the opaque colour itself.
		JobPartColorMap jpcm=getJobPartColormap();
		if (!jpcm.isEnabled()) {
			fxHbCanvasBackground.setStyle("-fx-background-color:transparent;");
			fxHbCanvasBackground.setId("");
			return;
		}
		OutputCodec oc=editor.getJob().getOutputSettings().getOutCodec();
		Color bg=jpcm.getBackgroundColor();
		if (bg.getOpacity()<1.) {
			if (oc.isSupportTransparency()){
				fxHbCanvasBackground.setStyle("");
				fxHbCanvasBackground.setId("canvasBackgroundCheckered");
			}
			else {
				fxHbCanvasBackground.setStyle("-fx-background-color:white;");
				fxHbCanvasBackground.setId("");
			}
		}
		else {
			// JavaFX Color.toString gives "0xrrggbbaa"; swapping 0x for # and keeping 7 characters
			// drops alpha, so 0xff8000ff becomes #ff8000.
			String bgcol=String.valueOf(bg);
			bgcol=bgcol.replace("0x", "#").substring(0,7);
			fxHbCanvasBackground.setStyle("-fx-background-color:"+bgcol+";");
			fxHbCanvasBackground.setId("");
		}
	}
	private void updateCanvasCover() {
		// Without an image, only a layout pass is requested.
		if (fxImgPhoto==null || fxImgPhoto.getImage()==null) {
			FxTools.getInstance(getContext()).requestLayoutLater(fxStackPhotoBg);
			return;
		}
        double fitW=fxImgPhoto.getFitWidth();
        double fitH=fxImgPhoto.getFitHeight();
        Size s=new Size(fitW, fitH);
		Pane left=(Pane)fxBorderPane.getLeft();
		Pane right=(Pane)fxBorderPane.getRight();
		Pane top=(Pane)fxBorderPane.getTop();
		Pane bottom=(Pane)fxBorderPane.getBottom();
		// Each side gets half the free space: a 500-wide scroll pane with a fit width of 300 gives
		// 100 on the left and 100 on the right. The value goes negative when the image is larger
		// than the pane.
		double cw=(fxScrollPane.getWidth()-s.width)/2f;
		left.setPrefWidth(cw);
		right.setPrefWidth(cw);
		double ch=(fxScrollPane.getHeight()-s.height)/2f;
		top.setPrefHeight(ch);
		bottom.setPrefHeight(ch);
		{
			// When nothing is playing, a temporary animator is created just to read the current
			// preset's canvas extension.
			ImageAnimator ani=runningImageAnimator;
			JobPartAnimate jpa=getJobPartAnimate();
			if (ani==null) {
				ani=AnimatorFactory.getAnimator(getContext(), jpa.getPresetName(), jpa.isExtendCanvas(), false, fxImgPhoto);
			}
			if (jpa.isEnabled() && jpa.isExtendCanvas() && null!=ani) {
				// Extension values are divided by the UI scale, so at scale 2 a ce[0] of 20 adds
				// 10 to the left. Elements 0 and 1 are added to left and top, and elements 2 and 3
				// are subtracted from right and bottom.
				int[] ce = ani.getCanvasExtension();
				double[] cescaled=new double[ce.length];
				for (int i=0;i<ce.length;i++) {
					cescaled[i]=ce[i]/FxTools.getInstance(getContext()).getUiScale(getContext());
				}
				left.setPrefWidth(left.getPrefWidth()+cescaled[0]);
				right.setPrefWidth(right.getPrefWidth()-cescaled[2]);
				top.setPrefHeight(top.getPrefHeight()+cescaled[1]);
				bottom.setPrefHeight(bottom.getPrefHeight()-cescaled[3]);
			}
		}
		FxTools.getInstance(getContext()).requestLayoutLater(fxStackPhotoBg);
	}
	@Override
	public void updateFilters() {
		super.updateFilters();
	}
	protected void updateFromJob() {
		// Calls from other threads are dropped, not posted to the FX thread. Job changes made off
		// that thread show only after a later FX-thread update.
		if (!Platform.isFxApplicationThread()) {
			return;
		}
		JobPartColorMap jpcm=getJobPartColormap();
		if (jpcm==null || jpcm.getColorMap()==null) {
			return;
		}
		updateCanvasBackground();
		JobPartAnimate jpa=getJobPartAnimate();
		// Play stays disabled unless animation is enabled and available and has a non-empty preset
		// name.
		fxBtnPlay.setDisable(!jpa.isEnabled() || !jpa.isAvailable() || jpa.getPresetName()==null || jpa.getPresetName().length()==0);
		updateCanvasCover();
	}
}
