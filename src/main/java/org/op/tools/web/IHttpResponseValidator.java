package org.op.tools.web;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Checks a received response; HttpRequestHelperValidating retries a request whose response is
 * refused.
 */
public interface IHttpResponseValidator {

	/**
	 * @throws HttpResponseValidateException if the response is not acceptable
	 */
	public void validate(HttpRequestBase req, HttpResponse resp, String content) throws HttpResponseValidateException;
}
