package org.op.tools.properties;

/**
 * Observable reference to any object; may hold null.
 */
public class NpPropertyObject extends NpProperty {

	public NpPropertyObject(NpPropertyListener listener, Object initial) {
		super(listener, initial);
	}

	public Object get() {
		return getValue();
	}
}
