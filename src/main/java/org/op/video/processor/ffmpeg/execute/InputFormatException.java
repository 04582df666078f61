/*
 * Encoder exception for input-format failures, built with or without a message; it adds no state
 * of its own.
 */
package org.op.video.processor.ffmpeg.execute;

import org.op.video.processor.ffmpeg.meta.EncoderException;

public class InputFormatException extends EncoderException {
    private static final long serialVersionUID = -1253117258699266745L;

    public InputFormatException() {
        super();
    }

    public InputFormatException(String message) {
        super(message);
    }
}
