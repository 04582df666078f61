/*
 * Keeps queue elements in strict index order with an optional size bound, so producers on several
 * threads can only append the element whose index follows the last one added, and consumers poll
 * them in sequence. Producers wait in short sleeps until their element fits, the queue is finished
 * or canceled, or a timeout passes. finishedAdding appends the shared end marker, which skips
 * every check. A negative capacity removes the size bound.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class OrderedQueue extends ContextOwner {

	/**
	 * Builds an already finished, unbounded queue whose elements get indices 0, 1, 2… in list
	 * order, followed by the end marker; an empty list gives a queue holding only the marker.
	 */
	public static OrderedQueue createQueue(IContext ctx, List<? extends Object> objList) {
		OrderedQueue inQ = new OrderedQueue(ctx, -1);
		int i = 0;
		for (Object obj : objList) {
			inQ.addSilent(new QueueElement(ctx, i++, obj));
		}
		inQ.finishedAdding();
		return inQ;
	}

	public final static int WAIT_ADD_MS = 4;
	private static final int WAIT_TIMEOUT_MS = 1000000;
	private static final int CAPACITY_LIMIT = 1;

	ConcurrentLinkedQueue<QueueElement> elements = new ConcurrentLinkedQueue<QueueElement>();

	volatile int lastAddedIndex = -1;
	volatile boolean isFinished = false;
	int capacityLimit = CAPACITY_LIMIT;

	private volatile boolean canceled = false;

	public OrderedQueue(IContext ctx) {
		super(ctx);
	}

	public OrderedQueue(IContext ctx, int cap) {
		super(ctx);
		capacityLimit = cap;
	}

	/**
	 * Blocks until the element is appended, or returns without adding it once the queue is
	 * canceled or finished. A failed sleep cancels and empties the queue before throwing
	 * InterruptedException; a TimeoutException follows once the 4 ms sleeps add up to more than
	 * WAIT_TIMEOUT_MS.
	 */
	public void add(QueueElement f) throws Exception {
		int waited = 0;
		while (true) {
			if (canceled)
				break;
			if (!addElement(f) && !isFinished) {
				if (!getContext().getTools().threadTools.sleep(WAIT_ADD_MS)) {
					canceled = true;
					clear();
					throw new InterruptedException();
				}
				waited += WAIT_ADD_MS;
				if (waited > WAIT_TIMEOUT_MS) {
					throw new TimeoutException("could not add element to queue");
				}
			} else
				break;
		}
		if (canceled)
			clear();
	}

	private boolean addElement(QueueElement f) {
		// For example, with lastAddedIndex 2 an element with index 4 is refused until another
		// thread has appended index 3.
		if (f != QueueElement.DUMMY_LAST_ELEMENT && (isFinished || !canAdd(f))) {
			return false;
		}
		elements.add(f);
		lastAddedIndex = f.index;
		return true;
	}

	public void addSilent(QueueElement f) {
		try {
			add(f);
		} catch (Exception ignored) {
		}
	}

	private boolean canAdd(QueueElement f) {
		return f.index == (lastAddedIndex + 1) && hasFreeCapacity();
	}

	public void cancel() {
		canceled = true;
	}

	public void clear() {
		elements.clear();
	}

	/**
	 * isFinished is set in finally, so later adds stop waiting even when the marker could not be
	 * appended.
	 */
	public void finishedAdding() {
		try {
			add(QueueElement.DUMMY_LAST_ELEMENT);
		} catch (Exception ignored) {
		} finally {
			isFinished = true;
		}
	}

	/**
	 * Returns a snapshot copy, so changes to the list do not reach the queue.
	 */
	public List<QueueElement> getList() {
		List<QueueElement> lst = new ArrayList<QueueElement>();
		lst.addAll(elements);
		return lst;
	}

	public boolean hasFreeCapacity() {
		// can have one more than capacity limit since it is checked before adding
		return elements.size() <= capacityLimit || capacityLimit < 0;
	}

	public boolean isCancelled() {
		return canceled;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public QueueElement peek() {
		return elements.peek();
	}

	public QueueElement poll() {
		return elements.poll();
	}

	public void setCapacityLimit(int capacityLimit) {
		this.capacityLimit = capacityLimit;
	}

	public int size() {
		return elements.size();
	}

	/**
	 * Waits like add but checks only capacity, not index order, and adds nothing.
	 */
	public void waitTillCanAdd() throws Exception {
		int waited = 0;
		while (true) {
			if (canceled)
				break;
			if (!hasFreeCapacity() && !isFinished) {
				if (!getContext().getTools().threadTools.sleep(WAIT_ADD_MS)) {
					canceled = true;
					clear();
					throw new InterruptedException();
				}
				waited += WAIT_ADD_MS;
				if (waited > WAIT_TIMEOUT_MS)
					throw new TimeoutException("could not add element to queue");
			} else
				break;
		}
	}

}
