/*
 * Builds a 256-bin brightness histogram for each frame and adds it to one histogram for the whole
 * video, then derives black and white crop points from the tails that hold a small fraction of all
 * pixels. process feeds the running sum. putResults writes the sum and the crop into the job's
 * analysis data under the job's write lock. calcHistogramImage does the same for a single still
 * image, using its HSV value channel.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

public class FrameAnalyzerHistogram extends FrameAnalyzer {

	
	private static final int VID_WHITEPOINT = 250;
	private static final int VID_BLACKPOINT = 6;

	
	
	/**
	 * Fraction of all pixels allowed below the black point and, separately, above the white point.
	 */
	public static final double DEFAULT_THRESHOLD=0.0003;
	private final double threshold;
	private final long[] videoHistogram=new long[256];
	private int frameHeight=0;
	private int frameWidth=0;
	private int framesCount=0;

	
	public FrameAnalyzerHistogram(IContext ctx,double threshold,FrameAnalyzers allAnalyzers) {
		super(ctx,allAnalyzers);
		this.threshold=threshold;
	}
	
	/**
	 * Synchronized so that additions from different threads do not interleave.
	 */
	private synchronized void addToVideoHist(long[] frameHist) {
		for (int i=0;i<frameHist.length;i++) {
			videoHistogram[i]+=frameHist[i];
		}
	}
	
	@Override
	public void begin() {
		framesCount=0;
		super.begin();
	}
	
	public void calcHistogramImage(Job j) {
		
		RandomError.exception();
		
		j=(Job) RandomError.makeNull(j);
		
		if (j.getInputFile().isImage()) {
			try {
				
				Mat src=cvt.loadImage(j.getInputFile().getReadFileName());
				Mat srcConv=cvt.convertColorMode(src,Imgproc.COLOR_BGR2HSV);
				List<Mat> channels = new ArrayList<Mat>();
				Core.split(srcConv,channels);
				Mat vChannel = channels.get(2);
				long[] hist = getHistogram(vChannel);
				
				
				// For a 1000 by 1000 image this is 300 pixels per tail.
				int thresh = (int) (DEFAULT_THRESHOLD*vChannel.width()*vChannel.height());
				MinMax crop = getHistogramCrop(hist, thresh);
				
				synchronized (j.getSyncWriteData()) {
					j.getAnalysisData().setHistogramHist(hist);
					j.getAnalysisData().setHistogramMinMax(crop);
				}
				
				cvt.release(src);
				cvt.release(srcConv);
				cvt.release(channels);
				
			}catch (Exception ex) {
				j.getAnalysisData().setHistogramHist(null);
				j.getAnalysisData().setHistogramMinMax(null);
				this.log(ex);
			}
			
		}
		
	}
	

	
	@Override
	protected void finishProcessing() {
		
	}
	
	
	
	/**
	 * The threshold scales with every pixel seen: 0.0003 at 640 by 480 over 100 frames gives 9216.
	 * The crop is scaled by 255 and clamped, so black is never below 6 and white never above 250;
	 * a crop of 0 and 255 gives 6 and 250.
	 */
	private MinMax getAutoMinMax() {
		int thresh=(int) (threshold*frameHeight*frameWidth*framesCount);
		MinMax mm=getHistogramCrop(videoHistogram, thresh);
		return new MinMax((int) Math.max(VID_BLACKPOINT,mm.min*255), (int) Math.min(VID_WHITEPOINT,mm.max*255));
	}

	/**
	 * Counts one-channel values into 256 bins over 0 to 255 with no mask. On failure it logs and
	 * returns all zeros, and the temporary Mats are released either way.
	 */
	public long[] getHistogram(Mat channel) {
		
		Mat hist=cvt.createMat();
		MatOfInt histSize  = new MatOfInt(256);
		MatOfInt newmatofint = new MatOfInt(0);
		MatOfFloat newmatoffloat = new MatOfFloat(0f,256f);
		Mat newmat = cvt.createMat();
		try {
			
			List<Mat> img = new ArrayList<Mat>();
			img.add(channel); 
			Imgproc.calcHist(img, newmatofint, newmat, hist, histSize, newmatoffloat);
			long[] histArr=new long[256];
			for (int r=0;r<256;r++) {
				histArr[r]=(long) hist.get(r,0)[0];
			}
			return histArr;
		}catch (Exception ex) {
			this.log(ex);
			long[] histArr=new long[256];
			for (int r=0;r<256;r++) {
				histArr[r]=0;
			}
			return histArr;
		}finally {
			cvt.release(hist);
			cvt.release(histSize);
			cvt.release(newmat);
			cvt.release(newmatoffloat);
			cvt.release(newmatofint);
		
		}
		
	}
	
	/**
	 * Walks up from bin 0, adding counts until the sum reaches the threshold, to find black, then
	 * walks down from 255 to find white. With threshold 30 and bins 0 and 1 holding 10 and 25,
	 * black becomes 1. If the sum never reaches the threshold, black stays 0 and white stays 255.
	 */
	public MinMax getHistogramCrop(long[] hist,int thresholdPixelCount) {
		int black=0;
		int white=255;
		long pixelSum=0;
		for (int h=0;h<hist.length;h++) {
			pixelSum+=hist[h];
			if (pixelSum>=thresholdPixelCount) {
				black=h;
				break;
			}
		}
		
		pixelSum=0;
		for (int h=hist.length-1;h>=0;h--) {
			pixelSum+=hist[h];
			if (pixelSum>=thresholdPixelCount) {
				white=h;
				break;
			}
		}
		
		return new MinMax(black,white);
	}

	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	@Override
	protected Throwable process(QueueElement element) {
		try {
			
			RandomError.exception(0.0);
			
			element=(QueueElement) RandomError.makeNull(element,0.0);
			
			Mat src= (Mat) element.getElement();
			
			//collect histogram
			frameWidth=src.width();
			// Overwritten on each frame, so the threshold later uses the last frame's size for all
			// frames.
			frameHeight=src.height();
			framesCount++;
			long[] hist=getHistogram(src);
			addToVideoHist(hist);
			
			//add to next stage
			if (this.isAddToOut())
				this.addToOutQueue(element);
			
			return null;
			}catch (Exception ex) {
				this.log(ex);
				this.pipeline.cancel(ex);
				return ex;
			}
	
	}

	
	@Override
	public void putResults(Job j) {
		// The job receives the analyzer's own histogram array, not a copy.
		if (!this.pipeline.isCancelled())
		synchronized (j.getSyncWriteData()){
			j.getAnalysisData().setHistogramMinMax(getAutoMinMax());
			j.getAnalysisData().setHistogramHist(videoHistogram);
			
		}
		else {
			j.getAnalysisData().setHistogramMinMax(null);
			j.getAnalysisData().setHistogramHist(null);
		}
		
	}
	
	@Override
	public boolean requiresColor() {
		return false;
	}

	
}
