/*
 * Frame element that carries an AWT BufferedImage instead of a Mat; the parent is given a null
 * Mat, so getMat returns null.
 */
package org.op.video.processor;

import java.awt.image.BufferedImage;

import org.op.video.job.CutSection;
import org.op.video.job.Job;

public class Image2ProcessBi extends Image2Process {

	final BufferedImage bimg;

	public Image2ProcessBi(int idx, int frameIndex, BufferedImage bimg, Job j,CutSection cs) {
		super(idx, frameIndex, null, j, cs);
		this.bimg=bimg;
	}

	public BufferedImage getBimg() {
		return bimg;
	}
	
	
	
	
	

}
