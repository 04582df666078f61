/*
 * Writes one frame as a PNG still image through the photo codec's writeFile. It uses the highest
 * PNG compression level, offers no quality choice and no metadata fields, and keeps transparency.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class CodecPng extends OutputCodecPhoto {


	@Override
	public boolean canChooseQuality() {
		return false;
	}
	
	@Override
	public void doWrite(Job job, Mat image, String outFileName) {
		// PNG is lossless at every level, so level 9 only trades encoding time for the smallest
		// file.
		MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION, 9, 0);
		writeFile(job, image, outFileName, params);

	}

	@Override
	public String getDisplayName() {
		return "PNG";
	}

	@Override
	public String getFileExtension() {
		return "png";
	}

	@Override
	protected String[] getSupportedMeta() {
		return new String[] {};
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

}
