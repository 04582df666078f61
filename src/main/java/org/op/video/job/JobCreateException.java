package org.op.video.job;

/**
 * Thrown when no job can be created for a file; the message names the file.
 */
public class JobCreateException extends Exception {
	private static final long serialVersionUID = 2291746306510253871l;

	/**
	 * @param msg the file name, possibly followed by the reason
	 */
	public JobCreateException(String msg) {
		super(msg);
	}

	/**
	 * @return the message given to the constructor
	 */
	public String getMsg() {
		return getMessage();
	}
}
