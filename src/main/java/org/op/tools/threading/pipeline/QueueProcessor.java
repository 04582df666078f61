/*
 * Runs one pipeline stage on a pool of worker threads that poll the input queue, call process on
 * each element and report progress, exceptions and completion to observers. A semaphore with one
 * permit per thread counts elements in flight, so the thread that meets the end marker can wait
 * for the others before it passes the marker to the output queue. A stage with no input queue
 * calls process once per thread with a null element and then finishes.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;

/**
 * provides the base for processing steps, where provides threading,
 * inter-pipeline-comminication and error handling
 * 
 * 
 */
public abstract class QueueProcessor extends ContextOwner {

	public final ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<Delegs.VoidObserver>();
	public final ArrayList<Delegs.ExceptionObserver> observersException = new ArrayList<Delegs.ExceptionObserver>();
	public final ArrayList<Delegs.IntObserver> observersProgress = new ArrayList<Delegs.IntObserver>();

	protected OrderedQueue inQueue;
	// default output queue, can be replaced via setOutQueue
	private OrderedQueue outQueue = new OrderedQueue(getContext());

	private volatile boolean isTriggeredFinish = false;
	protected volatile boolean isInQueueProcessed = false;

	protected Semaphore sema;

	protected volatile int progressCounter = 0;

	private final Object progressLock = new Object();

	protected volatile boolean canceled = false;

	protected PipelineProcessor pipeline = null;

	public QueueProcessor(IContext ctx, OrderedQueue inQ) {
		super(ctx);
		inQueue = inQ;
		// getNrOfThreads runs here from the constructor, before subclass fields are set, so
		// implementations must not depend on those fields.
		sema = new Semaphore(getNrOfThreads());
	}

	/**
	 * Returns false when the element could not be added. The out queue is then marked finished so
	 * the next stage still sees the end marker, and failures other than an interrupt also go to
	 * the exception observers.
	 */
	public boolean addToOutQueue(QueueElement elem) {
		try {
			outQueue.add(elem);
			return true;
		} catch (InterruptedException interrupt) {
			outQueue.finishedAdding();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			triggerException(e);
			outQueue.finishedAdding();
			return false;
		}
	}

	public void begin() {
		canceled = false;
		progressCounter = 0;
		isInQueueProcessed = false;
		int nrOfThreads = getNrOfThreads();

		ExecutorService threadExecutorIn = getContext().getTools().threadPool.getExecutor(getThreadPoolName(), nrOfThreads, true);
		for (int i = 0; i < nrOfThreads; i++) {
			String name = this.getClass().getName() + System.identityHashCode(this) + ", T " + i;
			try {
				threadExecutorIn.execute(new Runnable() {
					@Override
					public void run() {
						while (!isInQueueProcessed) {
							if (canceled) {
								finishedAdding();
								finishProcessing();
								triggerFinished();
								break;
							}

							// A permit is held while polling and processing, which lets
							// waitForClearSema tell that no element is still in flight.
							if (!getContext().getTools().semaTools.acquire(sema)) {
								isInQueueProcessed = true;
								break;
							}
							QueueElement element = pollQueue();
							// An empty input queue is not the end: the permit is released and the
							// thread sleeps and retries until the marker arrives.
							if (element == null && inQueue != null) {
								sema.release();
								if (!getContext().getTools().threadTools.sleep(OrderedQueue.WAIT_ADD_MS)) {
									isInQueueProcessed = true;
									return; // hard stop on interrupt
								}
							} else if (element == QueueElement.DUMMY_LAST_ELEMENT) {
								sema.release();
								waitForClearSema();
								isInQueueProcessed = true;
								finishedAdding();
								finishProcessing();
								triggerFinished();
							} else {
								Throwable error = process(element);
								sema.release();
								synchronized (progressLock) {
									// The lock makes the increment atomic, which volatile alone
									// does not.
									progressCounter++;
								}
								triggerProgress();

								// A successful element with an input queue keeps the loop going;
								// an error, or any call when there is no input queue, ends this
								// stage.
								if (inQueue != null && error == null)
									continue;

								if (!canceled && error != null && isThrowExceptionOnFaultyProcess())
									triggerException(new QueueProcessException(QueueProcessor.this, error));

								isInQueueProcessed = true;
								finishProcessing();
								triggerFinished();

							}
						}
					}

				});
			} catch (Exception ex) {
				System.out.println(ex.getMessage() + " for " + i + "/" + nrOfThreads);
				ex.printStackTrace();
			}
		}
	}

	public final void cancel() {
		cancel(null);
	}

	public void cancel(Exception cause) {
		canceled = true;
		if (outQueue != null)
			outQueue.cancel();
	}

	protected void finishedAdding() {
		outQueue.finishedAdding();
	}

	protected abstract void finishProcessing();

	public OrderedQueue getInQueue() {
		return inQueue;
	}

	protected abstract int getNrOfThreads();

	public OrderedQueue getOutQueue() {
		return outQueue;
	}

	protected abstract String getThreadPoolName();

	public boolean isCancelled() {
		return canceled;
	}

	protected boolean isThrowExceptionOnFaultyProcess() {
		return true;
	}

	protected QueueElement pollQueue() {
		if (inQueue != null) {
			return inQueue.poll();
		} else
			return null;
	}

	protected abstract Throwable process(QueueElement element);

	public void setInQueue(OrderedQueue inQueue) {
		this.inQueue = inQueue;
	}

	public void setOutQueue(OrderedQueue q) {
		outQueue = q;
	}

	public void setPipeline(PipelineProcessor pipeline) {
		this.pipeline = pipeline;
	}

	protected void triggerException(Exception e) {

		for (Delegs.ExceptionObserver obs : observersException)
			obs.invoke(e);

	}

	/**
	 * Synchronized with the flag so observers are told at most once, even when several workers
	 * reach this point.
	 */
	protected synchronized void triggerFinished() {
		if (!isTriggeredFinish) {
			isTriggeredFinish = true;
			waitForClearSema();
			for (Delegs.VoidObserver obs : observersFinished)
				obs.invoke();
		}
	}

	protected void triggerProgress() {
		for (Delegs.IntObserver obs : observersProgress)
			obs.invoke(progressCounter);
	}

	/**
	 * Acquiring every permit waits until all workers have released theirs, then gives them all
	 * back at once.
	 */
	protected void waitForClearSema() {
		getContext().getTools().semaTools.acquire(sema, getNrOfThreads());
		sema.release(getNrOfThreads());
	}

	/**
	 * lets the calling thread wait till the out queue has free capacity, or
	 * till it is cancelled or finished
	 * 
	 * @return true if waiting ended normally, false on interrupt or timeout
	 */
	protected boolean waitTillCanAdd() {
		try {
			outQueue.waitTillCanAdd();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

}
