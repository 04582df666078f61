/*
 * Base for parallel work queues. Callers enqueue objects and start workers, one per pool thread.
 * Each worker polls the shared queue and calls the subclass doProcess, counts successes and
 * failures, and notifies observers. A semaphore with one permit per thread tracks workers busy on
 * an item. Before the finished observers run, a worker waits until it can take all permits,
 * meaning no worker is mid-item, and only the first worker to get there fires them.
 */
package org.op.tools.threading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.tools.web.HttpClientPool;

public abstract class ThreadedProcessor extends ContextOwner {

	/**
	 * Guards the finished notification so it fires once until reset.
	 */
	private volatile boolean triggeredFinish = false;
	private volatile int processedOk = 0;
	private volatile int processedError = 0;
	/**
	 * Updated only under this object's lock, while the processed counters change through the
	 * synchronized increment methods.
	 */
	private int totalToProcess = 0;
	private volatile boolean aborted = false;
	private boolean endlessLoop = false;

	public ArrayList<Delegs.IntIntObserver> observersProgress = new ArrayList<>();
	public ArrayList<Delegs.StringObserver> observersStatus = new ArrayList<>();
	public ArrayList<Delegs.IntObserver> observersFinished = new ArrayList<>();
	public ArrayList<Delegs.ObjectObserver> observersError = new ArrayList<>();

	/**
	 * This initializer runs before the subclass constructor, so getThreadPoolSize must not depend
	 * on subclass fields.
	 */
	protected HttpClientPool availableClients = new HttpClientPool(getContext(), getThreadPoolSize());

	/**
	 * Holds getThreadPoolSize permits; a worker keeps one while handling a single item.
	 */
	Semaphore sema;

	protected ConcurrentLinkedQueue<Object> objectsToProcess = new ConcurrentLinkedQueue<>();

	protected ThreadedProcessor(IContext ctx){
		super(ctx);
		sema = new Semaphore(getThreadPoolSize());
	}
	
	public void abort() {
		aborted = true;
	}

	/**
	 * starts the pool threads working on the queue
	 */
	public void beginProcess() {
		beginProcess(new ArrayList<>());
	}



	/**
	 * adds the objects to the queue and starts the pool threads working on it
	 */
	public void beginProcess(Collection<? extends Object> cs) {
		aborted = false;
		objectsToProcess.addAll(cs);
		synchronized (this) {
			totalToProcess += cs.size();
		}
		// The executor is reused by name. Calling beginProcess again submits more workers to the
		// same fixed pool, where they queue behind the running ones.
		ExecutorService es = getContext().getTools().threadPool.getExecutor(getThreadPoolName(), getThreadPoolSize());
		for (int i = 0; i < getThreadPoolSize(); i++) {
			es.execute(new Runnable() {
				@Override
				public void run() {
					runProcess();
				}
			});
		}

	}


	/**
	 * the function that one of the instances executes per thread, the object is
	 * passed
	 * 
	 * @param sf
	 * @return true if the object was processed successfully
	 */
	protected abstract boolean doProcess(Object sf);


	public void enqueue(Object o) {
		objectsToProcess.add(o);
		synchronized (this) {
			totalToProcess++;
		}
	}

	protected int getProcessedError() {
		return processedError;
	}

	protected int getProcessedOk() {
		return processedOk;
	}

	protected abstract String getThreadPoolName();

	protected abstract int getThreadPoolSize();

	protected int getTotalToProcess() {
		return totalToProcess;
	}

	private synchronized void incProcessedError() {
		processedError++;
	}

	private synchronized void incProcessedOk() {
		processedOk++;
	}

	public boolean isEndlessLoop() {
		return endlessLoop;
	}

	/**
	 * Clears the queue and counters but does not stop workers already running.
	 */
	public void reset() {
		this.triggeredFinish = false;
		this.aborted = false;
		objectsToProcess.clear();
		processedOk = 0;
		processedError = 0;
		totalToProcess = 0;

	}

	private void runProcess() {

		// Ends on abort, or when the queue is empty and endless mode is off.
		while (aborted == false && (isEndlessLoop() || objectsToProcess.size() > 0)) {
			// Fails only after terminate or interruption; the worker then skips to the finish
			// step.
			if (!getContext().getTools().semaTools.acquire(sema, 1)) {
				break;
			}

			// Can be null when another worker took the last item after the size check; then only
			// progress is reported.
			Object o = objectsToProcess.poll();
			if (o != null) {
				if (doProcess(o)) {
					incProcessedOk();
				} else {
					incProcessedError();
					triggerError(o);
				}

			}
			triggerProgress();
			sema.release();
			// In endless mode an empty queue is polled once a second instead of in a busy loop.
			if (isEndlessLoop() && objectsToProcess.size() == 0) {
				getContext().getTools().threadTools.sleep(1000);
			}
		}

		// check if all threads have finished before calling triggerFinished
		waitForSema();
		triggerFinished();

	}

	public void setEndlessLoop(boolean endlessLoop) {
		this.endlessLoop = endlessLoop;
	}

	/**
	 * success== false results in this
	 * 
	 * @param sf
	 */
	private void triggerError(Object sf) {
		for (Delegs.ObjectObserver obs : observersError) {
			obs.invoke(sf);
		}

	}

	/**
	 * Several workers reach this point; the flag and the lock make the observers run only for the
	 * first.
	 */
	protected synchronized void triggerFinished() {
		if (triggeredFinish == false) {
			triggeredFinish = true;
			for (Delegs.IntObserver obs : observersFinished) {
				obs.invoke(processedOk);
			}
		}
	}

	private void triggerProgress() {
		for (Delegs.IntIntObserver obs : observersProgress) {
			// Reports handled items against the total: 3 ok and 1 failed out of 10 calls each
			// observer with (4, 10).
			obs.invoke(processedOk + processedError, totalToProcess);
		}
	}

	/**
	 * Exceptions from status observers are swallowed so a faulty observer cannot break the caller.
	 */
	protected synchronized void triggerStatus(String status) {
		try {
			for (Delegs.StringObserver obs : observersStatus) {
				obs.invoke(status);
			}

		} catch (ConcurrentModificationException cme) {
			// ignore
		} catch (Exception e) {
			// ignore
		}

	}

	private void waitForSema() {
		// Taking all permits blocks until every other worker has released its own, then returns
		// them at once. With 4 threads, this waits until no worker holds a permit.
		if (getContext().getTools().semaTools.acquire(sema, this.getThreadPoolSize())) {
			sema.release(this.getThreadPoolSize());
		}
	}

}
