/*
 * Checked exception whose getMessage returns the stored text rather than the superclass message.
 */
package org.op.tools.web;

public class HttpResponseValidateException extends Exception
{
	private static final long serialVersionUID = -4627626186681884847L;
	String message = "";
	public HttpResponseValidateException(String msg)
	{
		message = msg;
	}
	@Override
	public String getMessage()
	{
		return message;
	}
}
