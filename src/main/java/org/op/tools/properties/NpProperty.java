package org.op.tools.properties;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observable value of the editing model. Setting a value that differs from the current one tells
 * every listener, in the order they were added, on the calling thread; setting an equal value
 * tells nobody, which ends the cycles of properties that copy each other's values.
 */
public abstract class NpProperty {

	private final List<NpPropertyListener> listeners = new CopyOnWriteArrayList<>();

	private volatile Object value;

	/**
	 * @param listener	first listener, may be null
	 * @param initial	initial value, no listener is told about it
	 */
	protected NpProperty(NpPropertyListener listener, Object initial) {
		this.value = convert(initial);
		addListener(listener);
	}

	/**
	 * Adds a listener once; null and already added listeners are ignored.
	 */
	public void addListener(NpPropertyListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(NpPropertyListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sets the value after converting it to this property's type (e.g. a Number to an Integer).
	 */
	public void set(Object newVal) {
		Object v = convert(newVal);
		if (Objects.equals(value, v)) {
			return;
		}
		value = v;
		for (NpPropertyListener l : listeners) {
			l.invoke(this, v);
		}
	}

	/**
	 * The current value, boxed; the subclasses' get() unbox it.
	 */
	protected Object getValue() {
		return value;
	}

	/**
	 * Turns a value given to set into the type this property holds. The default keeps it.
	 */
	protected Object convert(Object newVal) {
		return newVal;
	}
}
