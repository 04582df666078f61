/*
 * Fetches a version-status text from a URL and tells listeners whether a given version is valid,
 * deprecated, expired or unknown. beginCheckVersion hands a GET request to HttpRequestHelper with
 * a response observer that carries the version along; when that observer fires, rhResponseReceived
 * classifies the body by its leading keyword and triggerStateChecked passes the result to every
 * registered listener. Listeners must be in stateCheckedObservers before the response is
 * delivered.
 */
package org.op.tools.misc;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.tools.web.HttpRequestHelper;

public class VersionCheck extends ContextOwner
{
	/**
	 * Keywords the response body must start with; they map to the STATE_ codes below.
	 */
	private static final String STR_VALID = "VALID";
	private static final String STR_DEPRECATED = "DEPRECATED";
	private static final String STR_EXPIRED = "EXPIRED";
	
	public static final int STATE_UNKNOWN = 0;	//Unknown state of checked version
	public static final int STATE_VALID = 1; //Checked version valid to use
	public static final int STATE_DEPRECATED = 2;
	public static final int STATE_EXPIRED = 3;

	
	public VersionCheck(IContext ctx)
	{
		super(ctx);
	}
	
	public void beginCheckVersion(String url, final String version)
	{
		HttpRequestHelper rh = new HttpRequestHelper(getContext());
		DefaultHttpClient cl = rh.getClient();
		HttpRequestBase req = rh.GetRequest(url, false);
		rh.responseReceivedObservers.add(new Delegs.HttpResponseReceivedObserver() {
			@Override
			public void invoke(DefaultHttpClient cl, HttpRequestBase req, String content) {
				// The captured version is passed through so listeners learn which version the
				// response answers.
				rhResponseReceived(cl, req, content, version);
			}
		});
		rh.beginExecuteRequest(cl, req);
	}
	public interface VersionCheckedObserver {
		void invoke(String version, int state, String message);
	}
	public ArrayList<VersionCheckedObserver> stateCheckedObservers 
		= new ArrayList<VersionCheckedObserver>();

	/**
	 * Keywords are tested in the order deprecated, expired, valid; any other text maps to
	 * STATE_UNKNOWN. For deprecated and expired the message is the rest of the body after the
	 * keyword, so "DEPRECATED please update" gives " please update" with its leading space.
	 */
	private void rhResponseReceived(DefaultHttpClient cl, HttpRequestBase req, String content, String version)
	{
		content = content.trim();
		if(content==null || content.length()==0)
		{	
			triggerStateChecked(version, STATE_UNKNOWN, "");
		}
		else if(content.startsWith(STR_DEPRECATED))
		{
			triggerStateChecked(version, STATE_DEPRECATED, content.substring(STR_DEPRECATED.length()));
		}
		else if(content.startsWith(STR_EXPIRED))
		{
			triggerStateChecked(version, STATE_EXPIRED, content.substring(STR_EXPIRED.length()));
		}
		else if(content.startsWith(STR_VALID))
		{
			triggerStateChecked(version, STATE_VALID, "");
		}
		else
		{
			triggerStateChecked(version, STATE_UNKNOWN, "");
		}
	}
	
	private void triggerStateChecked(String version, final int state, String message)
	{
		// Listeners are called in registration order with the same arguments.
		for(VersionCheckedObserver obs : stateCheckedObservers)
			obs.invoke(version, state, message);
	}
}
