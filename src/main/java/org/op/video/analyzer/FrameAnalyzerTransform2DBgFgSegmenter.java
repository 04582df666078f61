/*
 * Runs a KNN background subtractor over incoming frames. To each Image2Process it attaches clones
 * of the latest foreground mask, the current frame and the previous frame under the three meta
 * keys, for a later stage to read. It writes nothing to the job.
 */
package org.op.video.analyzer;

import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.video.BackgroundSubtractor;
import org.opencv.video.Video;

public class FrameAnalyzerTransform2DBgFgSegmenter extends FrameAnalyzer {

	private static final int BGFG_INIT_FRAMES = 30;
	private static final int BGFG_UPDATE_STEP = 5;
	
	
	public static final String BGFG_META_STR="bgfgmask";
	public static final String BGFG_CURMAT_STR="curmat";
	public static final String BGFG_PREVMAT_STR="prevmat";
	
	private Mat curMat=null;
	private Mat prevMat=null;
	
	/**
	 * History of 100 frames, squared distance threshold 200, shadow detection on. bgfgMask can be
	 * built here because the superclass constructor has already set cvt.
	 */
	BackgroundSubtractor bgfgSubtractor = Video.createBackgroundSubtractorKNN(100, 200.0, true);
	Mat bgfgMask=cvt.createMat();
	
	
	public FrameAnalyzerTransform2DBgFgSegmenter(IContext ctx,FrameAnalyzers allAnalyzers) {
		super(ctx,allAnalyzers);
	}
	

	/**
	 * A failed update is logged, and the mask from the last successful update stays in place.
	 */
	private void bgfgSegmentation(Mat img) {
		try {
			bgfgSubtractor.apply(img, bgfgMask);
		}catch (Exception ex) {
			this.log(ex);
		}
	}
	
	@Override
	protected void finishProcessing() {
		
	}
	
	@Override
	protected int getNrOfThreads() {
		return 1;
	}
	
	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}

	@Override
	protected Throwable process(QueueElement element) {
		try {
			
			
			Image2Process i2p=(Image2Process) element;
			curMat= i2p.getMat().clone();
			if (prevMat==null) {
				prevMat=curMat;
			}
			
			//remove background
			if (element.getIndex()<BGFG_INIT_FRAMES ||   element.getIndex() %BGFG_UPDATE_STEP==0)
				bgfgSegmentation(curMat);
			
			// Clones let the next stage release its copies without touching the Mats kept here.
			i2p.setMeta(BGFG_META_STR, bgfgMask.clone());
			i2p.setMeta(BGFG_CURMAT_STR,curMat.clone());
			i2p.setMeta(BGFG_PREVMAT_STR, prevMat.clone());
			
			//dispose if not needed anymore
			if (prevMat!=curMat) {
				cvt.release(prevMat);
			}
			
			prevMat=curMat;
			
			//add to next queue step if enabled
			if (isAddToOut()) {
				this.addToOutQueue(element);
			}
			
			return null;
			}catch (Exception ex) {
				this.log(ex);
				this.pipeline.cancel(ex);
				return ex;
			}
	}

	
	@Override
	public void putResults(Job j) {

	}
	
	@Override
	public boolean requiresColor() {
		return false;
	}
	
}
