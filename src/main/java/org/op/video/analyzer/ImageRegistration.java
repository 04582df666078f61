/*
 * Estimates the motion between two consecutive frames by brute force. Both frames are shrunk by
 * DEFAULT_SCALE, and the current one is warped by each candidate translation and rotation around a
 * starting Trans2D. The candidate whose difference to the previous frame has the most near-zero
 * pixels wins. getBlackPixelCount is the shared score, used by the search and by the helper that
 * dumps diff images for one given transform.
 */
package org.op.video.analyzer;

import org.op.opencv.CvContextOwner;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageRegistration extends CvContextOwner {
	
	/**
	 * Frames are shrunk by this factor before the search, so a search step of 1/DEFAULT_SCALE
	 * shrunk pixels equals one full-size pixel.
	 */
	public static final double DEFAULT_SCALE = 8;
	public static final int MAX_WINDOW = 3; // in px
	
	public ImageRegistration(IContext ctx) {
		super(ctx);
	}


	/**
	 * Scores a difference image as the sum of histogram bins 0 through blacklevel from
	 * FrameAnalyzerHistogram; a higher value means more matching pixels.
	 */
	private long getBlackPixelCount(IContext ctx,Mat outMr) {
		int blacklevel=5;
		long[] histr = new FrameAnalyzerHistogram(ctx, 0.0, null).getHistogram(outMr);
		long blackr=0;
		for (int i=0;i<=blacklevel;i++) blackr+=histr[i];
		return blackr;
	}
	
	
	public Trans2D imageRegistration(IContext ctx,Trans2D f2d, Mat curMat, Mat prevMat, int frameIndex){
		// The first frame has no predecessor, so the starting transform is returned unchanged.
		if (frameIndex == 0){
			return f2d;
		}
		
		double scale = DEFAULT_SCALE;
		int dw = (int)(curMat.width()/scale);
		int dh = (int)(curMat.height()/scale);
		Mat curMat2 = cvt.resize(curMat, new Size(dw,dh));
		Mat prevMat2 = cvt.resize(prevMat, new Size(dw,dh));
		long l1 = System.currentTimeMillis();
		// maxT is in shrunk pixels, 3/8 = 0.375, so x and y run from -0.375 to 0.375 in steps of
		// 0.125. That covers -3 to +3 full-size pixels around the start, while rotation steps by a
		// third of maxR.
		double maxT = MAX_WINDOW/scale;
		double maxR = 0.001;
		
		long bestblack=0;
		Trans2D bestT = f2d;
		double a=0;
		// brute-force search over translation and rotation, keeping the transform with the most matching (black) diff pixels
		for (double x=-1*maxT; x<=maxT;x+=1/scale){
			for (double y=-1*maxT; y<=maxT;y+=1/scale){
				for (a=-1*maxR; a<=maxR;a+=maxR/3){			
					Trans2D t = new Trans2D(getContext(),f2d.getX()/scale+x,f2d.getY()/scale+y,f2d.getA()+a);
										
					if (x==0 && y==0){
						x=0;
					}
					
					Mat tM = t.getMat();
					Mat outM = cvt.createMat(curMat2.size(), curMat2.type());
					Imgproc.warpAffine(curMat2, outM, tM, curMat2.size(), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0,0,0));
					Core.absdiff(outM, prevMat2, outM);
					long black = getBlackPixelCount(ctx, outM);
					// The strict comparison keeps the earliest candidate on ties, and if no
					// candidate scores above zero the input f2d is returned. Offsets are
					// multiplied back to full-size pixels, so 0.125 becomes 1, and the angle is
					// kept as is.
					if (black > bestblack){bestblack = black; bestT=new Trans2D(getContext(),t.getX()*scale,t.getY()*scale,t.getA());}
					
					cvt.release(tM);
					cvt.release(outM);
				}
			}
		}
		
		cvt.release(curMat2);
		cvt.release(prevMat2);
		
		long l2 = System.currentTimeMillis();
		System.out.println("********* REG: "+(l2-l1)+"ms");
		return bestT;
	}


	/**
	 * Scores one given transform the same way the search does and writes the diff image, with the
	 * score and transform in its name; when saveOrig is set, both input frames are written too.
	 */
	private long saveDebugDiffImage(IContext ctx,Trans2D f2d, int frameIndex, Mat curMat2, Mat prevMat2, String naming,boolean saveOrig) {
		Mat tMr = f2d.getMat();
		Mat outMr = cvt.createMat(curMat2.size(), curMat2.type());						
		if (saveOrig){
			cvt.saveImg(curMat2, "e:/data/temp/reg_"+frameIndex+","+naming+"_CUR.jpg");
			cvt.saveImg(prevMat2, "e:/data/temp/reg_"+frameIndex+","+naming+"_PREV.jpg");
		}
		Imgproc.warpAffine(curMat2, outMr, tMr, curMat2.size(), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0,0,0));
		Core.absdiff(outMr, prevMat2, outMr);
		long blackr = getBlackPixelCount(ctx,outMr);					
		cvt.saveImg(outMr, "e:/data/temp/reg_"+new StringTools(getContext()).toString(frameIndex, 3)+","+naming+"_"+blackr+"_"+new StringTools(getContext()).toString(f2d.getX(),3)+","+new StringTools(getContext()).toString(f2d.getY(),3)+","+new StringTools(getContext()).toString(f2d.getA(),3)+".jpg");
		cvt.release(outMr);
		cvt.release(tMr);
		
		return blackr;
	}
}
