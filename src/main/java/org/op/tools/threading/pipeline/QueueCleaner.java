/*
 * Single-threaded stage that drains its input queue, counting and printing each element and
 * producing no output elements.
 */
package org.op.tools.threading.pipeline;

import org.op.tools.app.IContext;

public class QueueCleaner extends QueueProcessor {

	int processed = 0;

	public QueueCleaner(IContext ctx, OrderedQueue inQ) {
		super(ctx, inQ);
	}

	@Override
	protected void finishProcessing() {
		System.out.println("done clearing queue");
	}

	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return "QueueCleaner";
	}

	@Override
	protected Throwable process(QueueElement element) {
		processed++;
		System.out.println("clearing 1 elem from queue, processed " + processed);
		return null;
	}

}
