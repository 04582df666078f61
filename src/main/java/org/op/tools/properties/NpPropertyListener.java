package org.op.tools.properties;

/**
 * Told by an {@link NpProperty} when its value changes.
 */
public interface NpPropertyListener {

	/**
	 * @param source	the property that changed
	 * @param newVal	its new value (boxed, e.g. an Integer for an NpPropertyInteger)
	 */
	void invoke(NpProperty source, Object newVal);
}
