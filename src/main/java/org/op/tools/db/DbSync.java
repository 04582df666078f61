/*
 * Keeps one DbSync per context, created lazily by getInstance. Its single-permit semaphore lets
 * only one writer at a time run between acquireWriter and releaseWriter, so every acquire needs a
 * matching release.
 */
package org.op.tools.db;

import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

public class DbSync extends ContextOwner {
	private static final SingletonsPerContext<DbSync> theInstances = new SingletonsPerContext<>();

	public static DbSync getInstance(IContext ctx) {
		DbSync dbt = theInstances.get(ctx);
		if (dbt == null) {
			dbt = new DbSync(ctx);
			theInstances.put(ctx, dbt);
		}
		return dbt;
	}

	private final Semaphore semWriter = new Semaphore(1);

	public DbSync(IContext ctx) {
		super(ctx);
	}

	public void acquireWriter() {
		try {
			semWriter.acquire();
		} catch (InterruptedException e) {
			// An interrupted wait still takes the permit and then restores the interrupt flag, so
			// the caller's later release stays balanced.
			log(e);
			semWriter.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}

	public void releaseWriter() {
		semWriter.release();
	}

}
