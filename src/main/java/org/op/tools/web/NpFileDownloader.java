package org.op.tools.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.app.IContext;

public class NpFileDownloader
{
	private static final int	ONEKB	= 1024;

	/** Fetches a file from the given url and creates a BufferedImage. Uses the given HTTP client. */
	public static BufferedImage getImageFromUrl(IContext ctx, DefaultHttpClient hc, String fileurl)
	{
		// Every failure, including a null request from a malformed URL, returns null without
		// logging.
		HttpRequestBase	req		= null;
		HttpEntity		respEntity	= null;
		try
		{
			HttpRequestHelper rh = new HttpRequestHelper(ctx);			
			req = rh.GetRequest(fileurl,false);
			HttpResponse resp = hc.execute(req);
			respEntity = resp.getEntity();
		    InputStream is = respEntity.getContent();
		    
            // 50 KB is only the starting capacity; the stream grows as needed.
            ByteArrayOutputStream os = new ByteArrayOutputStream(50 * ONEKB);	
            byte[] buffer = new byte[50 * ONEKB];
            int length;
            while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
            }
            
            byte[] result	= os.toByteArray();
	    	is.close();
	    	os.close();
			
			return ImageByteArray.getImageAwtUiThread(ctx,result);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (req!=null)
			{
				req.releaseConnection();	// release connection
				WebTools.consume(respEntity);				
			}			
		}		
	}

	/** Fetches a file from the given url and creates a BufferedImage. Uses a temporary HTTP client. */
	public static BufferedImage getImageFromUrl(IContext ctx, String fileurl)
	{
		// Temporary client with the helper's user agent, timeouts, gzip handling and proxy
		// settings.
		HttpRequestHelper rh = new HttpRequestHelper(ctx);
		DefaultHttpClient hc = rh.getClient();		
		try {
			return getImageFromUrl(ctx, hc, fileurl);
		} finally {
			hc.getConnectionManager().shutdown();
		}
	}

	/** Fetches a file from the given url and writes it to the destination file. */
	public static void saveFile(IContext ctx, String fileurl, String destinationFile)
	{
		try
		{
	    	// Plain java.net.URL access, so none of the helper's timeouts, user agent, gzip
	    	// handling or retries apply. Failures are only logged.
	    	URL url = new URL(fileurl);
	    	try (InputStream is = url.openStream();
	    	     OutputStream os = new FileOutputStream(destinationFile))
	    	{
	    	byte[] buffer = new byte[50 * ONEKB];
            int length;
            while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
            }

	    	is.close();
	    	os.close();			
	    	}
		}
		catch (Exception ex)
		{
			ctx.log(ex);
		}
	}

}
