package org.op.video.filter;

/**
 * Build switches of the demo watermark.
 */
public final class FilterWatermarkBetaDemoConsts {

	/**
	 * When true no export gets the watermark, whatever the licence. Stays false: unlicensed exports carry
	 * the watermark.
	 */
	public static final boolean NO_WATERMARKS = false;

	private FilterWatermarkBetaDemoConsts() {
	}
}
