package org.op.tools.ui;

/**
 * A container whose children need more than the plain enabled state after
 * SwingTools.setEnabledRecursive has set it on all of them.
 */
public interface IEnabledStateRecursiveFixable {
	/**
	 * Called after the container and all its children were set to enabled.
	 */
	public void fixEnabledState(boolean enabled);
}
