/*
 * A second option store, one per context, that works like AppOptionsStore but on the table and
 * columns named by T_MISCDATA_MD, C_MD_ID and C_MD_VALUE.
 */
package org.op.tools.db.options;

import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.db.OptDbC;

public class MiscDataStore extends OptionsStore {
	private static final SingletonsPerContext<MiscDataStore> theInstances = new SingletonsPerContext<>();

	/**
	 * These ids address rows of this store's own table and are looked up separately from
	 * AppOptionsStore's ids.
	 */
	public static final int OPT_XML_TEXTFORMAT = 67;
	public static final int OPT_XML_OUTPUTMERGED = 68;

	public static MiscDataStore getInstance(IContext ctx) {
		MiscDataStore aos = theInstances.get(ctx);
		if (aos == null) {
			aos = new MiscDataStore(ctx);
			theInstances.put(ctx, aos);
		}
		return aos;
	}

	private MiscDataStore(IContext ctx) {
		super(ctx);
	}

	@Override
	protected String getIdColName() {
		return OptDbC.C_MD_ID;
	}

	@Override
	protected String getTableName() {
		return OptDbC.T_MISCDATA_MD;
	}

	@Override
	protected String getValColName() {
		return OptDbC.C_MD_VALUE;
	}
}
