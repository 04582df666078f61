/*
 * Pairs a payload with its position in an OrderedQueue.
 */
package org.op.tools.threading.pipeline;

import org.op.tools.app.ContextFactory;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class QueueElement extends ContextOwner {

	/**
	 * End-of-input marker, recognised by identity; OrderedQueue lets it skip the order, capacity
	 * and finished checks.
	 */
	public static final QueueElement DUMMY_LAST_ELEMENT = new QueueElement(ContextFactory.getRoot(), Integer.MAX_VALUE, null);

	protected int index;
	protected Object element;

	public QueueElement(IContext ctx, int idx, Object el) {
		super(ctx);
		index = idx;
		element = el;
	}

	public Object getElement() {
		return element;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
