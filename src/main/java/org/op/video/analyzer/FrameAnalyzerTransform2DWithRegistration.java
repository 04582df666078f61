/*
 * Computes the 2D motion of each frame from the mask, current frame and previous frame clones that
 * FrameAnalyzerTransform2DBgFgSegmenter attached as meta, so it must run after that stage. Each
 * Trans2D is scaled to originalWidth and appended to a list. putResults hands that list to the
 * job, or null once the pipeline was cancelled.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DCalcWithBackgroundForegroundSegmentation;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FrameAnalyzerTransform2DWithRegistration extends FrameAnalyzer {

	
	private final List<Trans2D> frameTransList =  new ArrayList<Trans2D>();
	private final double originalWidth;
	
	
	public FrameAnalyzerTransform2DWithRegistration(IContext ctx,double originalWidth,FrameAnalyzers allAnalyzers) {
		super(ctx,allAnalyzers);
		this.originalWidth=originalWidth;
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

	/**
	 * Works only on locals and holds no frame between calls. The three meta clones are released in
	 * finally, whether the calculation succeeds or fails.
	 */
	@Override
	protected Throwable process(QueueElement element) {
		Mat bgfgMask=null;
		Mat curMat=null;
		Mat prevMat=null;
		try {
				
			Image2Process i2p=(Image2Process) element;
			bgfgMask=(Mat)i2p.getMeta(FrameAnalyzerTransform2DBgFgSegmenter.BGFG_META_STR);
			curMat= (Mat) i2p.getMeta(FrameAnalyzerTransform2DBgFgSegmenter.BGFG_CURMAT_STR);
			prevMat= (Mat) i2p.getMeta(FrameAnalyzerTransform2DBgFgSegmenter.BGFG_PREVMAT_STR);
			
			// Missing meta leaves curMat null, so this throws, and the catch logs the error and
			// cancels the pipeline.
			double scale=originalWidth/curMat.width();
			//calculate displacement
			Trans2DCalcWithBackgroundForegroundSegmentation t2dc=new Trans2DCalcWithBackgroundForegroundSegmentation(getContext());
			Trans2D f2d = t2dc.getTrans(curMat,prevMat,bgfgMask,element.getIndex());
			f2d=new Trans2D(getContext(),f2d.getX()*scale,f2d.getY()*scale,f2d.getA());
			frameTransList.add(f2d);
			
	
			// A frame that is not forwarded has no later owner, so its Mat is released here.
			if (isAddToOut()) {
				this.addToOutQueue(element);
			}
			else {
				//dispose image if not needed anymore
				i2p.getMat().release();
			}
			
			return null;
			}catch (Exception ex) {
				this.log(ex);
				this.pipeline.cancel(ex);
				return ex;
			}finally {
				cvt.release(curMat);
				cvt.release(prevMat);
				cvt.release(bgfgMask);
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
