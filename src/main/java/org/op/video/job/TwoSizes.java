/*
 * Holds a default and a filtered OpenCV Size, each -1 by -1 until a setter stores the given Size
 * object in its place.
 */
package org.op.video.job;

import org.opencv.core.Size;

public class TwoSizes {
	private Size sizeDefault = new Size(-1,-1);
	private Size sizeFiltered = new Size(-1,-1);

	public Size getSizeDefault() {
		return sizeDefault;
	}
	public Size getSizeFiltered() {
		return sizeFiltered;
	}
	public void setSizeDefault(Size s) {
		sizeDefault = s;
	}
	public void setSizeFiltered(Size s) {
		sizeFiltered = s;
	}
}
