package org.op.tools.web;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;

public class HttpImageDownloader extends ContextOwner {
	protected final static String THREADPOOLNAME = "org.op.tools.web.HttpImageDownloader";
	protected final static int THREADPOOLSIZE = 50;
	private static HttpClientPool availableClients = new HttpClientPool(ContextFactory.getRoot(), THREADPOOLSIZE);
	public ArrayList<Delegs.ImageObserver> ImageDownloadedObservers = new ArrayList<Delegs.ImageObserver>();
	private final int HTTP_RETRIES = 5;
	private int m_leftRetries = HTTP_RETRIES;
	private String m_url;

	public HttpImageDownloader(IContext ctx) {
		super (ctx);
	}

	/**
	 * Asynchronously tries to download the image located at the specified URL.
	 * After the image was completely downloaded, the registered observers get
	 * informed about that fact. The image is passed as a parameter used to
	 * invoke the observers.
	 * 
	 * @param url
	 *            The URL of the image to download
	 */
	public void beginGetImageFromUrl(final String url) {
		m_url = url;
		m_leftRetries = HTTP_RETRIES;
		ExecutorService executor = getContext().getTools().threadPool.getExecutor(THREADPOOLNAME, THREADPOOLSIZE);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				doGetImageFromUrl(url, HTTP_RETRIES);
			}
		});
	}

	private void doGetImageFromUrl() {
		doGetImageFromUrl(m_url, m_leftRetries);
	}

	private void doGetImageFromUrl(String url, int leftRetries) {
		DefaultHttpClient cl = null;
		boolean retry = false;
		try {
			cl = availableClients.aquireClient();
			BufferedImage bi = NpFileDownloader.getImageFromUrl(getContext(), cl, url);
			for (Delegs.ImageObserver obs : ImageDownloadedObservers)
				obs.invoke(bi);
		}
		catch (Exception e) {
			log(e);
			leftRetries -= 1;
			retry = leftRetries > 0;
		}
		finally {
			availableClients.releaseClient(cl);
		}
		if (retry)
			doGetImageFromUrl(url, leftRetries);
	}

	/**
	 * Synchronously tries to download the image located at the specified URL.
	 * 
	 * @param url
	 *            The URL of the image to download
	 * @return The image downloaded
	 */
	public BufferedImage getImageFromUrl(String url) {
		return GetImageFromUrl(url, HTTP_RETRIES);
	}

	private BufferedImage GetImageFromUrl(String url, int retriesleft) {
		if (retriesleft <= 0)
			return null;
		try {
			return NpFileDownloader.getImageFromUrl(getContext(), url);
		}
		catch (Exception ex) {
			log(ex);
			return GetImageFromUrl(url, retriesleft - 1);
		}
	}
}
