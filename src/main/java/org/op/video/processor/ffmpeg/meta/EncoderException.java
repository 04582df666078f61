package org.op.video.processor.ffmpeg.meta;

/**
 * Thrown when ffmpeg cannot encode, decode or read a media file.
 */
public class EncoderException extends Exception {
	private static final long serialVersionUID = 6263518462871604350L;

	public EncoderException() {
		super();
	}

	public EncoderException(String message) {
		super(message);
	}
}
