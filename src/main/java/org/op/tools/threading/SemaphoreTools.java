/*
 * Wraps semaphore acquisition so interruption or a prior terminate() yields false instead of an
 * exception or blocking.
 */
package org.op.tools.threading;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class SemaphoreTools extends ContextOwner {

	private boolean terminated = false;

	public SemaphoreTools(IContext ctx) {
		super(ctx);
	}

	public boolean acquire(Semaphore s) {
		return acquire(s, 1);
	}

	public boolean acquire(Semaphore s, int permits) {
		// After terminate, every acquire fails at once, which lets worker loops such as
		// ThreadedProcessor's exit.
		if (this.terminated == true) {
			return false;
		}
		try {
			s.acquire(permits);
			return true;
		} catch (InterruptedException e) {
			return false;
		}

	}

	public boolean acquire(Semaphore s, int permits, long milliSecTimeOut) {
		if (this.terminated == true) {
			return false;
		}
		try {
			return s.tryAcquire(permits, milliSecTimeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}

	}

	public void terminate() {
		terminated = true;
	}
}
