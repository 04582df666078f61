package org.op.video.player;

public class FramesCacheException extends Exception {
	private static final long serialVersionUID = -2275724303101860520L;

	/**
	 * Arguments are passed to super, so getMessage() names the frame index and cause.
	 */
	public FramesCacheException(final int queriedFrameIndex, final String cause) {
		super("Frame " + queriedFrameIndex + ": " + cause);
	}
}
