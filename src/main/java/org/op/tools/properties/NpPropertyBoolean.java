/*
 * Observable boolean whose set(Object) turns non-Boolean values into Booleans by their text.
 */
package org.op.tools.properties;

/**
 * Observable boolean.
 */
public class NpPropertyBoolean extends NpProperty {

	public NpPropertyBoolean(NpPropertyListener listener, boolean initial) {
		super(listener, initial);
	}

	public boolean get() {
		return (Boolean) getValue();
	}

	public void set(boolean b) {
		super.set(b);
	}

	@Override
	protected Object convert(Object newVal) {
		// Only the text "true", in any case, gives true; null and other text give false.
		return newVal instanceof Boolean ? newVal : Boolean.valueOf(String.valueOf(newVal));
	}
}
