package org.op.tools.threading.pipeline;

/**
 * Reports that a QueueProcessor failed to process an element; the cause is the element's error.
 */
public class QueueProcessException extends Exception {
	private static final long serialVersionUID = 1L;

	public QueueProcessException(QueueProcessor processor, Throwable cause) {
		super("Processing failed in " + processor.getClass().getSimpleName() + ": " + cause, cause);
	}
}
