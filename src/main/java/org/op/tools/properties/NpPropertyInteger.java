package org.op.tools.properties;

/**
 * Observable int. Numbers given to set(Object) are truncated to int.
 */
public class NpPropertyInteger extends NpProperty {

	public NpPropertyInteger(NpPropertyListener listener, int initial) {
		super(listener, initial);
	}

	public int get() {
		return (Integer) getValue();
	}

	public void set(int i) {
		super.set(i);
	}

	@Override
	protected Object convert(Object newVal) {
		return newVal instanceof Number ? ((Number) newVal).intValue() : Integer.valueOf(String.valueOf(newVal).trim());
	}
}
