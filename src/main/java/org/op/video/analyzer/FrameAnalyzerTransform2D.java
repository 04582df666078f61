/*
 * Estimates the 2D motion between each frame and the one before it, and collects one Trans2D per
 * frame, scaled back to the original video width. Frames arrive one at a time through process.
 * putResults gives the job the list, or null if the pipeline was cancelled.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DCalc;
import org.op.tools.app.IContext;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class FrameAnalyzerTransform2D extends FrameAnalyzer {

	private Mat curMat=null;
	private Mat prevMat=null;
	
	private final List<Trans2D> frameTransList =  new ArrayList<Trans2D>();
	private final double originalWidth;
	
	
	public FrameAnalyzerTransform2D(IContext ctx,double originalWidth,FrameAnalyzers allAnalyzers) {
		super(ctx,allAnalyzers);
		this.originalWidth=originalWidth;
	}
	
	@Override
	protected void finishProcessing() {
		
	}
	
	/**
	 * One thread, since prevMat carries state from one call to the next.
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
			// The first frame is compared with itself.
			if (prevMat==null) {
				prevMat=curMat;
			}
			// Shifts measured on a smaller frame are scaled up: with originalWidth 1920 and a 480
			// wide frame, a 2.5 pixel shift becomes 10. The angle is left unchanged.
			double scale=originalWidth/curMat.width();
			//calculate displacement
			Trans2DCalc t2dc=new Trans2DCalc(getContext());
			Trans2D f2d = t2dc.getTrans(curMat,prevMat,element.getIndex());
			f2d=new Trans2D(getContext(),f2d.getX()*scale,f2d.getY()*scale,f2d.getA());
			
			frameTransList.add(f2d);
			
			//dispose if not needed anymore
			if (prevMat!=curMat && !isAddToOut()) {
				cvt.release(prevMat);
			}
			
			prevMat=curMat;
			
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
