/*
 * Pairs an OpenCV Mat with a JavaFX Image built from it on demand. setMat releases the previous
 * Mat and drops the cached image, so the next getImage rebuilds it from the new Mat.
 */
package org.op.video.job;

import javafx.scene.image.Image;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class MatImagePair  extends CvContextOwner{
	
	protected final FxCvTools fxcvt = FxCvTools.getInstance(getContext());
	
	
	public Mat mat = null;
	public Image image = null;
	
	public MatImagePair(IContext ctx) {
		super(ctx);
	}
	
	public Image getImage() { 
		if (image == null && mat != null) {
			// aus Mat ein Image erzeugen
			try {
				image = fxcvt.getImage(mat);
			} catch (Exception ex) {
				// A failed conversion leaves image null, so the next call tries again.
				image = null;
			}
		}
		return image;
	}// getImage
	
	public Mat getMat() { 
		return mat;
	}
	
	public void release() {
		cvt.release(mat);
	}
	
	
	public void setMat(Mat mat) {
		// altes Mat freigeben 
		if (mat != this.mat) cvt.release(this.mat);
		this.mat = mat;
		
		// das alte Image wird nicht mehr aktualisiert
		this.image = null;
	}// setMat
}
