/*
 * Thread helpers for one context. Timed execution runs work on a private cached pool and waits for
 * its result. There are also sleep without InterruptedException, thread creation, and a terminate
 * flag that makes sleep return false at once.
 */
package org.op.tools.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class ThreadTools extends ContextOwner {

	public static final int DEFAULTWAIT = 10;
	/**
	 * A cached pool creates a thread whenever no idle one is free, so concurrent timed calls never
	 * wait on each other.
	 */
	private final ExecutorService threadPoolTimeout = Executors.newCachedThreadPool();
	private boolean terminated = false;

	public ThreadTools(IContext ctx) {
		super(ctx);
	}

	/**
	 * runs the callable in the timeout pool and waits at most timeoutMs for
	 * its result. Timeouts and execution failures are logged together with
	 * logMessageOnException and rethrown.
	 */
	public <T> T executeTimeout(Callable<T> c, int timeoutMs, String logMessageOnException) throws TimeoutException,
			InterruptedException, ExecutionException {
		try {
			FutureTask<T> task = new FutureTask<T>(c);
			threadPoolTimeout.execute(task);

			// On timeout the task is not cancelled; it keeps running in the pool while the caller
			// gets the exception.
			return task.get(timeoutMs, TimeUnit.MILLISECONDS); // blocking

		}
		catch (TimeoutException te) {
			log(te);
			log(logMessageOnException);
			throw te;
		} catch (InterruptedException ie) {
			throw ie;
		} catch (ExecutionException ee) {
			log(ee);
			log(logMessageOnException);
			throw ee;
		}
	}

	public void executeTimeout(final Runnable r, int timeoutMs) throws TimeoutException, InterruptedException,
			ExecutionException {
		executeTimeout(r, timeoutMs, "");
	}

	public void executeTimeout(final Runnable r, int timeoutMs, String logMessageOnException) throws TimeoutException,
			InterruptedException, ExecutionException {
		// Adapts the Runnable to a Callable whose result is always null.
		Callable c = new Callable() {

			@Override
			public Object call() throws Exception {
				r.run();
				return null;
			}
		};
		executeTimeout(c, timeoutMs, logMessageOnException);

	}

	/**
	 * Returns null when the runnable finished within the timeout, otherwise the exception, so
	 * callers never have to catch.
	 */
	public Exception executeTimeoutSafely(Runnable r, int timeoutMs) {
		try {
			executeTimeout(r, timeoutMs);
			return null;
		} catch (Exception e) {
			return e;
		}

	}

	/**
	 * The thread is returned unstarted; runInThread starts it.
	 */
	public Thread getThread(Runnable r) {
		Thread thread = new Thread(r);

		return thread;
	}

	public void notifyAll(Object obj) {
		// notifyAll requires holding the object's monitor, which this block takes.
		synchronized (obj) {
			try {
				obj.notifyAll();
			} catch (Exception ex) {
				getContext().log(ex);
			}
		}
	}

	public Thread runInThread(Runnable r) {

		Thread t = getThread(r);
		t.start();
		return t;
	}

	public boolean sleep() {
		return sleep(DEFAULTWAIT);
	}

	/**
	 * sleep w/o throwing InterruptedException.
	 * 
	 * @param ms
	 * @return true when sleep has been for the expected time false when thread
	 *         interuption is pending or Thread is terminated.
	 */
	public boolean sleep(int ms) {
		if (this.terminated == true) {
			return false;
		}
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		}

	}

	public void terminate() {
		terminated = true;
	}

}
