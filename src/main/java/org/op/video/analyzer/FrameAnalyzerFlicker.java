/*
 * Computes the mean luminance of each incoming frame and appends one ExposureDifference per frame
 * to a list. Frames pass through process one at a time. The previous frame is kept only to pair
 * with the next one, and it is released unless frames are being forwarded downstream, where the
 * next stage takes them over.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

@Deprecated
public class FrameAnalyzerFlicker extends FrameAnalyzer {

	private Mat curMatV=null;
	private Mat prevMatV=null;
	
	private final List<ExposureDifference> frameExpChangeList =  new ArrayList<ExposureDifference>();
	

	
	
	public FrameAnalyzerFlicker(IContext ctx,FrameAnalyzers allAnalyzers) {
		super(ctx,allAnalyzers);
	}
	
	@Override
	protected void finishProcessing() {
		
	}
	
	/**
	 * With a negative thresh, only the mean of curFrame is taken. Otherwise pixels whose absolute
	 * difference from prevFrame is at most thresh get mask value 1, and the mean covers only those
	 * pixels; with thresh 10, a difference of 10 counts and 11 does not. Any exception yields an
	 * empty result with zero values.
	 */
	private ExposureDifference getExposureChange(Mat prevFrame,Mat curFrame,int thresh) {
		try {
			ExposureDifference ed = new ExposureDifference(getContext());

			ed.setLumaImg(curFrame);
			
			if (thresh<0) {
				ed.setMeanLuminance(Core.mean(curFrame).val[0]);
				return ed;
			}

			Mat absDiff = cvt.createMat();
			Core.absdiff(prevFrame,curFrame,absDiff);
			
			Mat mask=cvt.createMat(prevFrame.size(), CvType.CV_8U);
			Imgproc.threshold(absDiff, mask, thresh, 1, Imgproc.THRESH_BINARY_INV);
			mask.convertTo(mask,CvType.CV_8U);
			
			double meanLuma=Core.mean(curFrame, mask).val[0];
			
			ed.setMeanLuminance(meanLuma);
			
			
			cvt.release(absDiff);
			cvt.release(mask);
			
			
			return ed;
		}catch(Exception ex) {
			return new ExposureDifference(getContext());
		}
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
			
			ExposureDifference exp=new ExposureDifference(getContext());
			
			element=(QueueElement) RandomError.makeNull(element,0.0);
			
			curMatV= (Mat) element.getElement();
			if (prevMatV==null) {
				prevMatV=curMatV;
			}
			//collect 
			exp=getExposureChange(prevMatV,curMatV,-1);
			
			frameExpChangeList.add(exp);
			
			//dispose if not needed anymore
			if (prevMatV!=curMatV && !isAddToOut()) {
				cvt.release(prevMatV);
			}
			
			prevMatV=curMatV;
			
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
