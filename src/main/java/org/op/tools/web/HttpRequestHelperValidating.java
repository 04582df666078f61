/*
 * Runs HTTP requests like its parent but hands each response body to a validator, so a rejected
 * response is retried like a network failure. The override reads the body as text, passes request,
 * response and body to the validator, and on any exception waits a second after validation or
 * connect failures, then retries with a fresh client sharing the cookie store.
 */
package org.op.tools.web;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.app.IContext;

public class HttpRequestHelperValidating extends HttpRequestHelper
{

	IHttpResponseValidator validator = null;

	public HttpRequestHelperValidating(IContext ctx, IHttpResponseValidator validator)
	{
		super(ctx);
		this.validator = validator;
	}

	@Override
	protected String executeRequest(HttpClient client, HttpRequestBase req, int leftRetries)
	{
		if (req == null) { return null; }
		HttpEntity httpent = null;
		try {
			HttpResponse resp = client.execute(req);
			httpent = resp.getEntity();
			InputStream is = httpent.getContent();
			String response = inputStreamToString(is);
			if (validator != null) {
				validator.validate(req, resp, response);
			}
			return response;
		}
		catch (Exception e) {
			if (e instanceof HttpResponseValidateException)
			{
				this.getContext().getTools().threadTools.sleep(1000); // avoid clogging network with immediate requests after failures
			}
			else if (e instanceof HttpHostConnectException)
			{
				this.getContext().getTools().threadTools.sleep(1000); // avoid clogging network with immediate requests after failures
			}
			
			// Starting from the inherited count of 25, the calls run with 25, 24 down to 1; the
			// call with 1 drops it to 0 and returns null, giving 25 attempts.
			if (--leftRetries > 0)
			{
				log("   executeRequest(): " + e.getMessage() + " -> RETRY");
				DefaultHttpClient c2 = getClient();
				c2.setCookieStore(((DefaultHttpClient) client).getCookieStore());
				return executeRequest(c2, req, leftRetries);
			} else {
				log(e);
				return null;
			}
		} finally {
			if (req != null) {
				req.releaseConnection(); // release connection
			}
			WebTools.consume(httpent);
		}
	}
}
