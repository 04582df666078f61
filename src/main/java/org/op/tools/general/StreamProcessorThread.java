/*
 * Base for threads that work through an InputStream given at construction. start() runs the
 * subclass's process() on the new thread, and getContext() returns the stored context.
 */
package org.op.tools.general;

import java.io.InputStream;

import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;

// processes an input stream on its own thread
abstract class StreamProcessorThread extends Thread implements IContextOwner
{
	protected InputStream is;
	private final IContext ctx;

	StreamProcessorThread(IContext ctx, InputStream is)
	{
		this.ctx = ctx;
		this.is = is;
	}

	@Override
	public IContext getContext()
	{
		return ctx;
	}

	protected abstract void process();

	@Override
	public void run()
	{
		process();
	}
}
