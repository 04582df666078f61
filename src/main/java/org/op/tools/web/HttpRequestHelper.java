package org.op.tools.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.op.tools.Counters;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;

/**
 * Helper class for any HTTP operations.
 * HTTP proxy and client configuration is honored. Whenever possible, gzip
 * compressed content transfers are enabled.
 */
public class HttpRequestHelper extends ContextOwner
{
	/**
	 * Read by getClient when each client is built, so a change here affects only clients created
	 * afterwards.
	 */
	public static String HTTP_USERAGENT	= "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 2.0.50727; MS-RTC LM 8)";
	private static final String	THREADPOOLNAME		= "org.op.tools.web.HttpRequestBaseHelper";
	private static final int	THREADPOOLSIZE		= 40;
	/**
	 * Applied by setTimeout to each timeout phase separately, so 20000 means up to 20 seconds per
	 * phase, not per request.
	 */
	private static final int	HTTP_REQUEST_TIMEOUT= 20000;		//	milliseconds to connect and read data
	/**
	 * Counts total attempts, not extra ones: the counter is decremented before the check, so 25
	 * allows the first try plus 24 retries.
	 */
	private static final int	HTTP_RETRIES		= 25;

	/**
	 * Form encoding, so a space becomes '+'. On any exception the argument is returned as given.
	 */
	public static String encodeAsUrlParameter(String s)
	{
		try {
			s = URLEncoder.encode(s, "UTF-8");			
		}
		catch (Exception e) {}
		return s;
	}

	/**
	 * Returns the input unchanged if URLCodec cannot encode it.
	 */
	public static String UrlEncode(String terms)
	{
		URLCodec uc = new URLCodec();
		try {
			return uc.encode(terms);
		} catch (EncoderException e) {
			e.printStackTrace();
			return terms;
		}
	}
	
	/**
	 * Retry budget for background requests only, separate from the executeRequest parameter. It is
	 * never reset, so every failed background request on this instance draws from the same 25.
	 */
	private int leftRetries = HTTP_RETRIES;
	
	public HttpRequestHelper(IContext ctx)
	{
		super(ctx);
	}

	public ArrayList<Delegs.HttpResponseReceivedObserver>	responseReceivedObservers	= new ArrayList<Delegs.HttpResponseReceivedObserver>();	

	/**
	 * These fields hold what the latest beginExecuteRequest stored; each worker uses the request
	 * and client it was queued with.
	 */
	HttpRequestBase			reqForThread	= null;
	DefaultHttpClient		clientForThread	= null;
	Date					connStartInThread	= null;
	
	/** Execute the given request in a background thread, then call all registered HttpResponseReceivedObservers and pass a) the response string and b) the original request. */
	public void beginExecuteRequest(final DefaultHttpClient client, final HttpRequestBase conn)
	{
		reqForThread	= conn;	
		connStartInThread	= new Date();
		clientForThread	= client;	
		ExecutorService executor = getContext().getTools().threadPool.getExecutor(THREADPOOLNAME,THREADPOOLSIZE);
		
		executor.execute( new Runnable() {
			@Override
			public void run()
			{
				beginExecuteRequestDo(client, conn);
			}
		});
	}

	/** Execute the stored request, then call all registered HttpResponseReceivedObservers and pass a) the response string and b) the original request. */
	private void beginExecuteRequestDo()
	{
		beginExecuteRequestDo(clientForThread, reqForThread);
	}

	/** Execute the given request, then call all registered HttpResponseReceivedObservers and pass a) the response string and b) the original request. */
	private void beginExecuteRequestDo(DefaultHttpClient clientForThread, HttpRequestBase reqForThread)
	{
		try {
			// executeRequest retries internally and returns null instead of throwing, so observers
			// must accept a null response.
			String resp = executeRequest(clientForThread, reqForThread);		
			for (Delegs.HttpResponseReceivedObserver obs : responseReceivedObservers)
			{
				obs.invoke(clientForThread, reqForThread, resp);
			}
		}
		catch (Exception ex)
		{
			log(ex);
			// Runs again on this same thread. Observers that were already invoked before one of
			// them threw are invoked again for the retry.
			retryBeginExecuteRequest(clientForThread, reqForThread);
		}
	}	

	/** Creates a copy of the given HttpGet or HttpPost object with its URL and parameters. */
	private HttpRequestBase copyRequest(HttpRequestBase conn)
	{
		// Only the URI and, for POST, the same entity instance are carried over, not headers.
		// Other request types give null.
		if (conn instanceof HttpGet)
		{
			return new HttpGet(conn.getURI());
		}
		else if (conn instanceof HttpPost)
		{
			HttpPost hp = new HttpPost(conn.getURI());
			hp.setEntity(((HttpPost) conn).getEntity());
			return hp;
		}
		else
		{
			return null;
		}
	}

	/** Execute a GET request for the given url with a temporary client and no
	 *  cookie store. */
	public String executeGetRequest(String url)
	{
		return executeGetRequest(url,(CookieStore) null);
	}

	/** Execute a GET request for the given url and, if given, the given cookie store. */
	public String executeGetRequest(String url, CookieStore cs)
	{
		DefaultHttpClient c = getClient();
		// Replaces the client's store, so cookies set by responses end up in cs.
		if (cs != null) c.setCookieStore(cs);	
		HttpRequestBase req = GetRequest(url,false);
		try {
			return executeRequest(c, req);
		} finally {
			c.getConnectionManager().shutdown();
		}
	}

	/** Execute the given request with the given client. */
	public String executeRequest(HttpClient client, HttpRequestBase req)
	{
		return executeRequest(client, req, HTTP_RETRIES);	
	}	

	/** Execute the given request with a temporary client, shut down afterwards. */
	public String executeRequest(HttpRequestBase req)
	{
		DefaultHttpClient c = getClient();
		try {
			return executeRequest(c, req);
		} finally {
			c.getConnectionManager().shutdown();
		}
	}

	/** Execute the given request with the given client. */
	protected String executeRequest(HttpClient client, HttpRequestBase req, int leftRetries)
	{
		// A null request, as GetRequest returns for a bad URI, yields null without any network
		// access.
		if (req==null)
		{
			return null;
		}
		try
		{
			log("httpreq: " + req.getURI().toURL().toString());
		}
		catch (MalformedURLException e1)
		{
			log("httpreq: ??");
		}
		// Incremented on every attempt, because retries re-enter this method.
		Counters.inc(Counters.COUNT_HTTP_REQ);
		HttpEntity httpent	= null;
		try
		{
			HttpResponse resp = client.execute(req);
			
			httpent = resp.getEntity();
			// A response without an entity throws here and goes through the retry path like a
			// network failure.
			InputStream is = httpent.getContent();
			return inputStreamToString(is);
		}
		catch (UnknownHostException uhe)
		{
			log("UnknownHostException: " + uhe.getMessage());
			return null;
		}
		catch (Exception e)
		{
			if (e instanceof HttpHostConnectException)
			{
				// Only refused connections wait before retrying. Other failures retry at once.
				this.getContext().getTools().threadTools.sleep(1000);	// avoid clogging network with immediate requests after failures
			}
			if (--leftRetries>0)
			{				
				log("   executeRequest(): " + e.getMessage() + " -> RETRY");
				// Each retry gets a fresh client but keeps the cookie store when client is a
				// DefaultHttpClient.
				DefaultHttpClient c2 = getClient();
				if (client instanceof DefaultHttpClient) c2.setCookieStore(((DefaultHttpClient)client).getCookieStore());
				try {
					return executeRequest(c2,req,leftRetries);
				} finally {
					c2.getConnectionManager().shutdown();
				}
			}
			else
			{
				log(e);
				return null;
			}
		}				
		finally
		{
			if (req!=null)
			{
				req.releaseConnection();	// release connection
				WebTools.consume(httpent);
			}
		}
	}

	/** Create a new client with generic useragent, timeouts, gzip support and the system proxy settings. */
	public DefaultHttpClient getClient()
	{	   
		// A new client per call. Nothing is shared between clients unless the caller passes it in.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		setTimeout(httpclient,HTTP_REQUEST_TIMEOUT);
		HttpProtocolParams.setUserAgent(httpclient.getParams(), HTTP_USERAGENT);
		setClientGzipCapability(httpclient);
	    // HttpClient 4 name of its browser-compatibility cookie spec.
	    httpclient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
		// Asks the JVM default ProxySelector for each route, so system proxy settings apply.
		ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(
				httpclient.getConnectionManager().getSchemeRegistry(),
				ProxySelector.getDefault());
		httpclient.setRoutePlanner(routePlanner);
		return httpclient;
	}

	/**
	 * For post=true the HttpPost has no body yet; use setPostParams. Returns null on a malformed
	 * URI.
	 */
	public HttpRequestBase GetRequest(String uri, boolean post)
	{
		try
		{
			if (post) {
				URIBuilder x = new URIBuilder(uri);
	    	    return new HttpPost(x.build());
			} else {
				URIBuilder x = new URIBuilder(uri);
				return new HttpGet(x.build());
			}
		} catch (URISyntaxException e) {
			log("HttpRequestBase.GetRequest() -> URISyntaxException for: " + uri);
			return null;
		}		
	}	

	protected String inputStreamToString(InputStream in) throws IOException 
	{
		// Always decoded as UTF-8, whatever charset the response declares. Line breaks become
		// "\n", and every line gets one, so "a\r\nb" gives "a\nb\n" and an empty body gives "".
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		while((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line + "\n");
		}
		bufferedReader.close();
		return stringBuilder.toString();
	}

	/** Retry a request which failed, also retry n times. */
	private void retryBeginExecuteRequest(DefaultHttpClient client, HttpRequestBase req)
	{
		leftRetries--;
		if (leftRetries>0)
		{
			// Null for request types other than GET and POST.
			HttpRequestBase copy = copyRequest(req);
			reqForThread = copy;
			beginExecuteRequestDo(client, copy);			
		}
	}

    /**
     * Makes requests accept gzip encoding and decompresses gzip encoded responses.
     */
	private void setClientGzipCapability(DefaultHttpClient httpclient)
	{
	    httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
	        public void process(
	                final HttpRequest request,
	                final HttpContext context) throws HttpException, IOException {
	            // Keeps an Accept-Encoding the caller set.
	            if (!request.containsHeader("Accept-Encoding")) {
	                request.addHeader("Accept-Encoding", "gzip");
	            }
	        }
	    });
 
	    httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
	        public void process(
	                final HttpResponse response,
	                final HttpContext context) throws HttpException, IOException {
	            HttpEntity entity = response.getEntity();
	            if (entity == null) return;
	            
	            Header ceheader = entity.getContentEncoding();
	            if (ceheader != null) {
	                HeaderElement[] codecs = ceheader.getElements();
	                // Only gzip is decoded, since only gzip is requested. Other encodings pass
	                // through as received.
	                for (HeaderElement codec : codecs) {
	                    if (codec.getName().equalsIgnoreCase("gzip")) {
	                        response.setEntity(
	                                new GzipDecompressingEntity(response.getEntity())); 
	                        return;
	                    }
	                }
	            }
	        }
	    });

	}	

    /**
     * HashMap order, so form field order is unspecified. On failure the entity is left unchanged
     * and the error is only logged.
     */
    public void setPostParams(HttpPost req, HashMap<String, String> postparams)
	{
		try
		{
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			for (String p : postparams.keySet())
			{
				nvps.add(new BasicNameValuePair(p, postparams.get(p)));
			}
			req.setEntity(new UrlEncodedFormEntity(nvps));
		}
		catch (Exception e)
		{
			log(e);
		}
	}

	/** Sets all timeouts (socket, connection and HTTP ones) to the given value in milliseconds. */
	public void setTimeout(DefaultHttpClient httpclient, int timeoutMilliSec)
	{
		// All values are in milliseconds.
		httpclient.getParams().setParameter("http.socket.timeout", timeoutMilliSec);
		httpclient.getParams().setParameter("http.connection.timeout", timeoutMilliSec);
		httpclient.getParams().setParameter("http.connection-manager.timeout", timeoutMilliSec);
		httpclient.getParams().setParameter("http.protocol.head-body-timeout", timeoutMilliSec);
	}
}
