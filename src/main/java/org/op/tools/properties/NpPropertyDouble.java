package org.op.tools.properties;

/**
 * Observable double. Numbers given to set(Object) are widened to double.
 */
public class NpPropertyDouble extends NpProperty {

	public NpPropertyDouble(NpPropertyListener listener, double initial) {
		super(listener, initial);
	}

	public double get() {
		return (Double) getValue();
	}

	public void set(double d) {
		super.set(d);
	}

	@Override
	protected Object convert(Object newVal) {
		return newVal instanceof Number ? ((Number) newVal).doubleValue() : Double.valueOf(String.valueOf(newVal).trim());
	}
}
