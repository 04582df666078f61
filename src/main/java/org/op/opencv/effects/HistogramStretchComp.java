package org.op.opencv.effects;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * This is a relative 3 way histogram stretch computation for shadows, midtone and highlights which is editable
 * and which can stretch the available range of values of those regions
 * to the whole output range.
 * <p>
 *   Because each part of the source range ( shadows, midtones, highlights ) gets stretched to the whole destination range
 *   each part will also take away some potential room for the other parts. The part of the image which is stretched
 *   the most will win. So for e.g. when local lights get enhanced this will happen on the account of other parts (shadows, midtone, highlights).
 * </p>
 * <p>
 *   The channel is converted to float for the computation and back to 8 bit afterwards.
 * </p>
 * <p>
 *   Source values get trimmed to the black/white level.
 * </p>
 */
public class HistogramStretchComp {

	private void adjustLevels(float[] buff, float black, float mid, float white, float stretch, float t1, float t2) {
		adjustLevels(buff, black, mid, white, stretch, t1, t2, 0, buff.length);
	}

	private void adjustLevels(float[] buff, float black, float mid, float white, float stretch, float t1, float t2, int startindex, int endindex) {
		float val = 0;
		for (int i = startindex; i < endindex ; i++) {
			val = buff[i];
			// Values outside black..white are clamped first, so black maps to 0 and white to 255
			// after the stretch.
			if (val <= black)
				val = black;
			else if (val >= white)
				val = white;
			else if (val <= mid) {
				// map black..mid onto black..newmid
				val = black + ((val - black) * t1);
			} else if (val > mid) {
				// map mid..white onto newmid..white
				val = white - ((white - val) * t2);
			}
			// Shifts to start at 0 and scales black..white onto 0..255.
			val = (val - black) * stretch ;
			buff[i] = val;
		}
	}

	public void adjustLevels(Mat channel, float black, float mid, float white) {
		// Example with black 20, mid 100, white 220: newmid = 120, stretch = 255 / 200 = 1.275, t1
		// = 100 / 80 = 1.25, t2 = 100 / 120 ≈ 0.833. The value 100 then maps to 120, which becomes
		// 127.5.
		float newmid = (white + black) / 2;
		float stretch = 255 / (white - black);
		// Part of the oldspread range which defines the range of the new spread ( the new mid )
		float t1 = ((newmid - black) / (mid - black));	// left
		float t2 = ((white - newmid) / (white - mid));	// right

		// The channel is converted in place to float so get() can fill a float[]. Its Mat type
		// changes until the final convert.
		channel.convertTo(channel, CvType.CV_32F);
		// total() values mean one per element, so channel is expected to hold a single channel.
		float[] buff = new float[(int)channel.total()];
		channel.get(0, 0, buff);

		adjustLevels(buff, black, mid, white, stretch, t1, t2);

		channel.put(0, 0, buff);
		// Back to 8 bit. OpenCV convertTo saturates values to 0..255.
		channel.convertTo(channel, CvType.CV_8U);

	}

}
