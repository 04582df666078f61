/*
 * Base for objects bound to one IContext, forwarding log calls to it. The context field is
 * transient, so Java serialization skips it.
 */
package org.op.tools.app;

public class ContextOwner implements IContextOwner {

	private final transient IContext ctx;
	
	public ContextOwner(IContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public IContext getContext() {
		return ctx;
	}

	public void log(String msg) {
		ctx.log(msg);
	}

	public void log(Throwable e) {
		ctx.log(e);
	}
}
