package org.op.tools.db.options;

import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.db.OptDbC;

public class UiOptionsStore extends OptionsStore {

	/**
	 * Map with unique instances for contexts
	 */
	private final static SingletonsPerContext<UiOptionsStore> theInstances = new SingletonsPerContext<UiOptionsStore>();


	/**
	 * generate ID depending on the name of the component and the value type
	 * 
	 * @param compName
	 * @param val
	 * @return id
	 */
	public static int getId(String compName, String val) {
		// There is no separator, so "ab" + "c" and "a" + "bc" give the same id.
		String string = compName + val;
		// Math.abs(Integer.MIN_VALUE) stays negative, and different pairs can hash to the same id.
		return Math.abs(string.hashCode());
	}

	/**
	 * @return Unique instance for provided context
	 */
	public static UiOptionsStore getInstance(IContext ctx) {
		// Each context gets one instance, created on the first request.
		UiOptionsStore aos = theInstances.get(ctx);
		if (aos == null) {
			aos = new UiOptionsStore(ctx);
			theInstances.put(ctx, aos);
		}
		return aos;
	}

	private UiOptionsStore(IContext ctx) {
		super(ctx);
	}

	@Override
	protected String getIdColName() {
		return OptDbC.C_UO_ID;
	}

	@Override
	protected String getTableName() {
		return OptDbC.T_UIOPTIONS_UO;
	}

	/**
	 * predefined value types for building ids
	 */
	public static final String VAL_BOUNDS = "bounds";

	public static final String VAL_SELECTED = "selected";

	public static final String VAL_COLS = "columns";
	public static final String VAL_TEXT = "text";
	public static final String VAL_ITEM = "item";
	public static final String VAL_ITEMCOUNT = "itemcount";

	@Override
	protected String getValColName() {
		return OptDbC.C_UO_VALUE;
	}


}
