/*
 * Estimates frame-to-frame 2D motion, passing the calculation a foreground mask from a KNN
 * background subtractor run on the same frames. One Trans2D per frame, scaled to originalWidth, is
 * added to a list. putResults hands that list to the job, or null after a cancel.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DCalcWithBackgroundForegroundSegmentation;
import org.op.tools.app.IContext;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.video.BackgroundSubtractor;
import org.opencv.video.Video;

public class FrameAnalyzerTransform2DWithBackgroundForegroundSegmentation extends FrameAnalyzer {

	private static final int BGFG_INIT_FRAMES = 30;
	private static final int BGFG_UPDATE_STEP = 5;
	
	
	
	
	private Mat curMat=null;
	private Mat prevMat=null;
	
	private final List<Trans2D> frameTransList =  new ArrayList<Trans2D>();
	private final double originalWidth;
	/**
	 * History 100, squared distance threshold 200, shadow detection on; the mask Mat is reused by
	 * every call.
	 */
	BackgroundSubtractor bgfgSubtractor = Video.createBackgroundSubtractorKNN(100, 200.0, true);
	Mat bgfgMask=cvt.createMat();
	
	
	public FrameAnalyzerTransform2DWithBackgroundForegroundSegmentation(IContext ctx,double originalWidth,FrameAnalyzers allAnalyzers) {
		super(ctx,allAnalyzers);
		this.originalWidth=originalWidth;
	}
	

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
	
	/**
	 * One thread, since prevMat and the subtractor carry state from one frame to the next.
	 */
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
			
			RandomError.exception(0.0);
			
			
			element=(QueueElement) RandomError.makeNull(element,0.0);
			
			curMat= (Mat) element.getElement();
			if (prevMat==null) {
				prevMat=curMat;
			}
			
			//remove background
			if (element.getIndex()<BGFG_INIT_FRAMES ||   element.getIndex() %BGFG_UPDATE_STEP==0)
				bgfgSegmentation(curMat);
			

		
			// With originalWidth 1280 and a 320 wide frame the scale is 4, so a 3 pixel shift is
			// stored as 12; the angle is not scaled.
			double scale=originalWidth/curMat.width();
			
			//calculate displacement
			Trans2DCalcWithBackgroundForegroundSegmentation t2dc=new Trans2DCalcWithBackgroundForegroundSegmentation(getContext());
			Trans2D f2d = t2dc.getTrans(curMat,prevMat,bgfgMask,element.getIndex());
			f2d=new Trans2D(getContext(),f2d.getX()*scale,f2d.getY()*scale,f2d.getA());
			
			frameTransList.add(f2d);
				
			//dispose if not needed anymore
			if (prevMat!=curMat && !isAddToOut()) {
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
		synchronized (j.getSyncWriteData()) {
			if (!this.pipeline.isCancelled())
				j.getAnalysisData().setFrameTransList(this.frameTransList);
			else
				j.getAnalysisData().setFrameTransList(null);
		}
	}
	
	@Override
	public boolean requiresColor() {
		return false;
	}
	
}
