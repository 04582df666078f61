package org.op.tools.observers;

/**
 * A task that can be run in a worker and reports its progress as (current, total).
 */
public interface RunnableProgress {

	/**
	 * Registers an observer of the progress.
	 */
	public void addObserver(Delegs.IntIntObserver obs);

	/**
	 * The work to run.
	 */
	public Runnable getRunnable();
}
