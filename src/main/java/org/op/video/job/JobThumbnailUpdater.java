/*
 * Runs one background worker per context that recalculates filtered thumbnails of posted jobs.
 * getInstance creates the instance on first use, and the constructor starts a single-thread loop
 * that drains the queue every WAITSAVEMS milliseconds until stop clears the running flag.
 */
package org.op.video.job;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

public class JobThumbnailUpdater extends ContextOwner{
	private final static int WAITSAVEMS = 500;
	
	private static final SingletonsPerContext<JobThumbnailUpdater> theInstances = new SingletonsPerContext<>();
	public static JobThumbnailUpdater getInstance(IContext ctx) {
		JobThumbnailUpdater inst = theInstances.get(ctx);
		if (inst == null) {
			inst = new JobThumbnailUpdater(ctx);
			theInstances.put(ctx, inst);
		}
		return inst;
	}	
	
	/**
	 * Volatile so the worker thread sees the write made by stop and leaves its loop after the
	 * current pause.
	 */
	private volatile boolean running = true;
	private final ConcurrentLinkedQueue<Job> tasks = new ConcurrentLinkedQueue<>();
	
	private JobThumbnailUpdater(IContext ctx) {
		super(ctx);
		startThread();
	}
	
	private void doUpdate() {
		while (tasks.size() > 0) {
			Job j = tasks.poll();
			j.recalcFilteredThumbnail();
		}
	}
	
	/**
	 * The contains check means a job posted again before the worker polls it is recalculated only
	 * once.
	 */
	public void post(Job j) {
		if (!tasks.contains(j)) {
			tasks.add(j);
		}		
	}
	
	private void startThread() {
		getContext().getTools().threadPool.getExecutor(this.getClass().getName(), 1).execute(new Runnable() {
			@Override
			public void run() {
				while (running) {
					doUpdate();
					getContext().getTools().threadTools.sleep(WAITSAVEMS);
				} 
			}
		});
	}	
	
	public void stop() {
		running = false;
	}
}
