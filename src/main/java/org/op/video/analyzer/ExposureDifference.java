/*
 * Holds one frame's exposure measurements: a mean luminance, an exposure difference and a reduced
 * luma image, each set from outside and read back through getters.
 */
package org.op.video.analyzer;

import java.io.Serializable;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ExposureDifference extends CvContextOwner implements Serializable{
	
	private static final long serialVersionUID = -1545023262411488009L;
	
	private static final double MAXWH=320;

	private double expDiff=0;
	private double meanLuminance=0;
	private Mat lumaImg=null;
	
	
	public ExposureDifference(IContext ctx) {
		super(ctx);
	}
	
	public double getExpDiff() {
		return expDiff;
	}
	
	public Mat getLumaImg() {
		return lumaImg;
	}
	
	public double getMeanLuminance() {
		return meanLuminance;
	}
	
	public void setExpDiff(double expDiff) {
		this.expDiff = expDiff;
	}
	
	/**
	 * Keeps the result of cvt.resize to the size fitIn derives from the 320 pixel MAXWH bound on
	 * both sides, rather than the Mat passed in.
	 */
	public void setLumaImg(Mat mat) {
		Size s=cvt.fitIn(mat.width(), mat.height(), MAXWH, MAXWH);
		this.lumaImg = cvt.resize(mat,s);
		Imgproc.blur(lumaImg, lumaImg, new Size(1,1));
	}
	
	public void setMeanLuminance(double mean) {
		this.meanLuminance = mean;
	}
	
	
 
	
}
