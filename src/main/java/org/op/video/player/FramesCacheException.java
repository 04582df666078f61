package org.op.video.player;

public class FramesCacheException extends Exception {
	private static final long serialVersionUID = -2275724303101860520L;

	/**
	 * Arguments are not passed to super, so getMessage() returns null.
	 */
	public FramesCacheException(final int queriedFrameIndex, final String cause) {
	}
}
