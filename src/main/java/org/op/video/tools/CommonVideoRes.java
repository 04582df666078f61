/*
 * Snaps a width to the nearest entry in a fixed, descending list of common video widths.
 */
package org.op.video.tools;

public class CommonVideoRes {

	private static final int[] COMMON_WIDTHS = { 8192, 7680, 6400, 5120, 4096, 3840, 3440, 3200, 3000, 2800, 2732, 2560, 2160, 2048, 1920, 1800, 1680, 1600, 1440, 1280,
			1080, 1024, 960, 800, 720, 640, 600, 512, 480, 400, 320, 256, 160, 128, 96, 64, 32 };

	public static int getClosestCommonWidth(int width) {
		int smallestdiff = 100_000;
		int smallestdiffindex = -1;
		for (int i = 0; i < COMMON_WIDTHS.length; i++) {
			int diff = Math.abs(width - COMMON_WIDTHS[i]);
			// Strict less-than keeps the earlier, larger entry on a tie: 1052 is 28 from both 1080
			// and 1024, so 1080 is returned.
			if (diff < smallestdiff) {
				smallestdiff = diff;
				smallestdiffindex = i;
			}
		}
		try {
			return COMMON_WIDTHS[smallestdiffindex];
		} catch (Exception ex) {
			// If no entry comes within 100000, the index stays -1 and the width passed in is
			// returned.
			return width;
		}
	}
	
}
