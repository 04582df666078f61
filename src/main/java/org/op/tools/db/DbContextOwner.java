/*
 * Gives each subclass, at construction, the DbTools and DbSync instances that getInstance returns
 * for its context.
 */
package org.op.tools.db;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class DbContextOwner extends ContextOwner {

	protected final DbTools dbt;
	protected final DbSync dbs;

	public DbContextOwner(IContext ctx) {
		super(ctx);
		dbt = DbTools.getInstance(ctx);
		dbs = DbSync.getInstance(getContext());
	}
}
