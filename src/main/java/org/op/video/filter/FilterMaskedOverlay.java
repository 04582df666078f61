/*
 * Blends an overlay image onto each frame through a per-pixel float mask. Both are cached per
 * frame size in the job part's resize cache. process runs only when the part is enabled and has
 * valid data. It first makes createDataCopies fill any missing cache entry for the frame's size,
 * then blends the frame with a copy of the cached overlay and makes the result the frame's mat.
 * The cropped variants run the overlay or mask through the rotate filter so that they match the
 * rotate/crop output.
 */
package org.op.video.filter;

import org.op.opencv.effects.ImageBlending;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FilterMaskedOverlay extends FilterBase {

	private final JobPartMaskedOverlay jpMo;
	
	private final boolean doCrop=false;
	
	public FilterMaskedOverlay(JobPart jpParent) {
		super(jpParent);
		jpMo = (JobPartMaskedOverlay) jpParent;
	}
	
	private void createCroppedData(Size s) {
		JobPartRotate jpr=jpMo.getJob().getJobParts().getRotateCrop();
		// Crop when corresponding rotation / crop filter is enabled
		if (jpr.isEnabled()) {
			createCroppedOverlay(s);
			createCroppedMask(s);
		}
	}
	
	private void createCroppedMask(Size s) {
		Mat mask=cvt.getMask(jpMo.getMask(), jpMo.getJob().getOriginalSize());
		// The mask is first rebuilt at the job's original size, so it is rotated and cropped with
		// the same geometry as the frames.
		mask=rotateCrop(mask);
		float[] arr=cvt.getArr(mask);
		jpMo.getResizeCache(s).setResizedMask(arr);
		cvt.release(mask);
	}

	private void createCroppedOverlay(Size s) {
		Mat m = jpMo.getOverlay().clone();
		m=rotateCrop(m); // the overlay is cropped to the final crop area
		jpMo.getResizeCache(s).setResizedOverlay(m);
	}
	
	/**
	 * Create resized overlay and mask when they are not cached for the size
	 */
	protected synchronized void createDataCopies(Image2Process img, Size s) {
		// The method is synchronized, so two frames of the same size arriving together build the
		// cache entries only once.
		if ( jpMo.getResizeCache(s).getResizedOverlay()==null || jpMo.getResizeCache(s).getResizedMask()==null) {
			createResizedData(img.getMat().size());
		}
	}
	
	/**
	 * Resize overlay and mask to the given size
	 */
	private void createResizedData(Size s) {
		Mat reOverlay=jpMo.getResizeCache(s).getResizedOverlay();
		if (reOverlay==null) {
			reOverlay=jpMo.getOverlay();
			reOverlay=cvt.resize(reOverlay, s);
			jpMo.getResizeCache(s).setResizedOverlay(reOverlay);
		}
		
		float[] inMask=jpMo.getResizeCache(s).getResizedMask();
		if (inMask==null) {
			inMask=jpMo.getMask();
		}
		Mat maskMat=null;
		Size jobOrigS = jpMo.getJob().getOriginalSize(); 
		// A mask holding one value per original pixel is read at the original size. Any other
		// length is read at the size that fitIn derives from the original within 1000 by 1000, and
		// is then resized to the frame size.
		if(inMask.length==jobOrigS.width*jobOrigS.height) {
			maskMat=cvt.getMask(inMask, jobOrigS);
		}else {
			Size maskMaxSize=cvt.fitIn(jobOrigS.width, jobOrigS.height, 1000, 1000);
			maskMat=cvt.getMask(inMask, maskMaxSize);
		}
		Mat maskMat2 = cvt.resize(maskMat, s);
		float[] arr=cvt.getArr(maskMat2);
		cvt.release(maskMat);
		cvt.release(maskMat2);
		jpMo.getResizeCache(s).setResizedMask(arr);
	}
	
	@Override
	public String getComputingTimeProcess() {
		return "Mask Overlay";
	}

	@Override
	public void process(Image2Process img) {
		if(jpMo.isEnabled() && jpMo.hasValidData()) {
			Mat i2pMat=img.getMat();
			Size s = i2pMat.size();
			createDataCopies(img, s);
			// the forground and background mats must have the same sizes
			ImageBlending ib = new ImageBlending();
			
			// The overlay is cloned so that the blend result, which becomes the frame's mat,
			// leaves the cached overlay untouched for later frames.
			Mat overlay=jpMo.getResizeCache(s).getResizedOverlay().clone();
			ib.normal(overlay , null, i2pMat , 1.0f, jpMo.getResizeCache(s).getResizedMask());
			img.setMat(overlay);
		}
	}
	
	private Mat rotateCrop(Mat m) {
	  // The mat is wrapped in a temporary frame of this job so that FilterRotate can process it
	  // like any frame; the result is read back from that wrapper.
	  Image2Process i2p2 = new Image2Process(0, 0, m, jpMo.getJob());
	  i2p2.setCutSection(null);
	  FilterRotate rot=new FilterRotate(getContext());
	  rot.process(i2p2);
	  return i2p2.getMat();
	}

}
