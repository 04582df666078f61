/*
 * Checked exception for an MD5 mismatch; FileDownloader passes the URL as message.
 */
package org.op.tools.web;

public class DownloadMd5MismatchException extends Exception {
	
	private static final long serialVersionUID = -3883507190852201026L;

	public DownloadMd5MismatchException(String msg) {
		super(msg);
	}

}
