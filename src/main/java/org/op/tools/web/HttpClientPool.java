package org.op.tools.web;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * Implements a pool of DefaultHttpClient objects in order to be able to perform
 * multiple requests at the same time, still allowing to reuse the cookies from
 * a previously performed request.
 */
public class HttpClientPool extends ContextOwner {

	ConcurrentLinkedQueue<DefaultHttpClient> availableClients = null;
	int nrOfClients = 1;
	volatile int availableClienstNr = 1;
	private final Object acquireReleaseLock = new Object();
	private final CopyOnWriteArrayList<DefaultHttpClient> allClients = new CopyOnWriteArrayList<DefaultHttpClient>();

	public HttpClientPool(IContext ctx, final int nrOfClients) {
		super(ctx);
		this.nrOfClients = nrOfClients;
		initClients();
	}

	public HttpClientPool(IContext ctx, final int nrOfClients, int timeoutms) {
		super(ctx);
		this.nrOfClients = nrOfClients;
		initClients();
		setTimeout(timeoutms);
	}

	/**
	 * This blocking function acquires a DefaultHttpClient - as soon as one is
	 * visible in the queue
	 * 
	 * @return The acquired client
	 */
	public DefaultHttpClient aquireClient() {
		DefaultHttpClient client = null;
		while (client == null) {
			synchronized (acquireReleaseLock) {
				client = availableClients.poll();
				if (client != null) {
					availableClienstNr -= 1;
				}
			}
			// wait outside the lock so releaseClient can return a client
			if (client == null) {
				getContext().getTools().threadTools.sleep();
			}
		}
		return client;
	}

	public int currentlyAvailable() {
		return availableClienstNr;
	}

	/**
	 * This function initializes all the DefaultHttpClients needed in the
	 * assigned queue
	 */
	private synchronized void initClients() {
		if (this.availableClients == null) {
			this.availableClients = new ConcurrentLinkedQueue<DefaultHttpClient>();
			HttpRequestHelper rh = new HttpRequestHelper(getContext());
			for (int i = 0; i < this.nrOfClients; i++) {
				final DefaultHttpClient httpClient = rh.getClient();
				// the timeout is not set here; the constructor sets it after initClients is called
				this.availableClients.add(httpClient);
				this.allClients.add(httpClient);
			}
			availableClienstNr = nrOfClients;
		}
	}

	/**
	 * Releases a client and adds it again to the queue.
	 * 
	 * @param c
	 *            The client to release; null is ignored
	 */
	public void releaseClient(final DefaultHttpClient c) {
		synchronized (acquireReleaseLock) {
			if (c != null) {
				this.availableClients.add(c);
				availableClienstNr += 1;
			}
		}
	}

	/**
	 * This function sets the cookies for all internally managed
	 * DefaultHttpClients.
	 * 
	 * @param cs
	 *            The cookies to set
	 */
	public void setCookies(final CookieStore cs) {
		for (final DefaultHttpClient hc : this.allClients) {
			hc.setCookieStore(cs);
		}
	}

	/**
	 * set a time out in order to be able to control how long the clients wait
	 * for a response
	 * 
	 * @param timeoutms
	 *            The timeout in milliseconds
	 */
	private void setTimeout(int timeoutms) {
		HttpRequestHelper rh = new HttpRequestHelper(getContext());
		for (DefaultHttpClient c : this.availableClients) {
			rh.setTimeout(c, timeoutms);
		}
	}

	public int totalAvailable() {
		return nrOfClients;
	}
}
