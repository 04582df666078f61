package org.op.video.processor;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class VideoFrameResizer extends CvContextOwner{

	public VideoFrameResizer(IContext ctx) {
		super(ctx);
	}

	
	
	
	/**
	 * Get the size in which the frames are supposed to be read..
	 * Drawers and filters will be called in this size... 
	 */
	public Size getActualSize(Job j) {
		// Runs a real resize on a blank Mat of the original size and reads the result. This keeps
		// the reported size in step with padding and the even-size fix. Both Mats are released.
		Mat resizeTest= cvt.createMat(j.getOriginalSize(),	CvType.CV_8UC3);
		Size resizeSize= j.getOutputSettings().getOutSizeFixedForCodec();
		Mat r2 = resize(j, resizeTest, resizeSize);
		Size s=r2.size();
		cvt.release(resizeTest);
		cvt.release(r2);
		return s;
	}
	
	/**
	 * Adds one replicated row at the bottom and/or one column at the right, in place: 1919x1081
	 * becomes 1920x1082.
	 */
	private void makeWidthHeightEven(Mat image){
    	  boolean isOddHeight= image.height()/2*2 != image.height();
    	  boolean isOddWidth= image.width()/2*2 != image.width();
    	  if(isOddWidth && isOddHeight)
    		  Core.copyMakeBorder(image, image, 0,1, 0,1, Core.BORDER_REPLICATE);
    	  else if(isOddWidth) 
    		  Core.copyMakeBorder(image, image, 0,0, 0,1, Core.BORDER_REPLICATE);
    	  else if(isOddHeight) 
    		  Core.copyMakeBorder(image, image, 0,1, 0,0, Core.BORDER_REPLICATE);
	}
	
	
	
	/**
	 * A fitted 1920x1070 against a requested 1920x1080 (delta 10) is stretched; 1440x1080 (delta
	 * 480) is padded.
	 */
	private static final int RESIZE_DELTA_PADDING_THRESHOLD=16; //if the size difference between original and resized+padded is not larger than this, we don't pad we will scale..
	
	//if "resize" is selected, the codec specifies a new width/height or the output settings have a different width than the frame read from video
	public Mat resize(Job job, Mat image, Size requestedFrameSize) {
		OutputSettings ops=job.getOutputSettings();
		// When neither condition holds, the input Mat is returned as it is, apart from the
		// even-size fix.
		if(ops.isResize() || !image.size().equals(requestedFrameSize)){
			Size newsize=requestedFrameSize;
			Size originalSize = job.getOriginalSize();
			// With switching, the fit uses the job's original size with height and width swapped,
			// not the current image's size.
			boolean switchWidthHeight=ops.isPhotoSwitchWidthAndHeight() || (ops.isVideoSwitchWidthAndHeight() && ops.getJob().isVertical());
			
			if(switchWidthHeight)
				newsize= cvt.fitIn(originalSize.height, originalSize.width, newsize.width, newsize.height);
			else
				newsize=cvt.fitIn((double)image.width(),(double)image.height(), newsize.width, newsize.height);
			
			Mat resize = cvt.resize(image, newsize);
			if(!newsize.equals(requestedFrameSize)){
				//figure out where to place the image in the bounding box (default=center)
												
				int deltaw=(int) Math.abs(newsize.width-requestedFrameSize.width);
				int deltah=(int) Math.abs(newsize.height-requestedFrameSize.height);
				boolean isPad=deltaw>RESIZE_DELTA_PADDING_THRESHOLD || deltah>RESIZE_DELTA_PADDING_THRESHOLD;
				if(isPad){
					///padding on the page with the image in the center
					int t = Math.max(0,(int) ((requestedFrameSize.height-(int)newsize.height)/2.0));
					int b = Math.max(0,(int) requestedFrameSize.height-(int)newsize.height-t);
					int l = Math.max(0,(int) ((requestedFrameSize.width-(int)newsize.width)/2.0));
					int r = Math.max(0,(int) requestedFrameSize.width-(int)newsize.width-l);
					// The border is filled with zeros, so the image sits centred on black.
					Core.copyMakeBorder(resize, resize, t, b, l, r, Core.BORDER_CONSTANT, new Scalar(0));
				}
				else{
					Mat resize2 = cvt.resize( resize, requestedFrameSize);
					cvt.release(resize);
					resize=resize2;
				}
			}
			
		    // The input Mat is released here, so callers must use the returned Mat. Without a
		    // resize, the input is returned unreleased.
		    cvt.release(image); //release old image
		    image=resize;
		    
		}
		// Applies even when no resize happened above.
		if(job.getOutputSettings().getOutCodec().isSizeFixRequired())
			makeWidthHeightEven(image);
	 
	  return image;
	}

}
