/*
 * Implemented by objects that expose the IContext they work in.
 */
package org.op.tools.app;

public interface IContextOwner {
	IContext getContext();
}
