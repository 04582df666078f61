/*
 * Observable String whose set(Object) stores a non-null value as its toString text.
 */
package org.op.tools.properties;

/**
 * Observable String; may hold null.
 */
public class NpPropertyString extends NpProperty {

	public NpPropertyString(NpPropertyListener listener, String initial) {
		super(listener, initial);
	}

	public String get() {
		return (String) getValue();
	}

	public void set(String s) {
		super.set(s);
	}

	@Override
	protected Object convert(Object newVal) {
		// Null stays null instead of becoming the text "null".
		return newVal == null ? null : newVal.toString();
	}
}
