/*
 * Converts between text and ints for JavaFX controls, parsing through NumberStringConverter. Any
 * fractional part is truncated. The value is clamped only when both limits are set, so with min 1
 * and max 5, "9" gives 5.
 */
package org.op.tools.fx.misc;

import javafx.util.converter.NumberStringConverter;

import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

/**
 * NumberStringConverter for ints with limits
 */
public class IntStringConverter extends NumberStringConverter implements IContextOwner {

	final Integer min;
	final Integer max;
	final IContext ctx;

	public IntStringConverter(IContext ctx) {
		this.ctx = ctx;
		min = null;
		max = null;
	}

	public IntStringConverter(IContext ctx, Integer min, Integer max) {
		this.ctx = ctx;
		this.min = min;
		this.max = max;
	}

	@Override
	public Number fromString(String value) {
		Number n = super.fromString(value);
		// NumberStringConverter returns null for null or blank text, and that null is passed on to
		// the caller unchanged.
		if (n == null) {
			return null;
		}
		// intValue drops any fraction, so "3.7" becomes 3 before clamping.
		int i = n.intValue();
		if (min != null && max != null) {
			return Math.round(MathTools.clamp(i, min, max));
		} else {
			return i;
		}
	}

	/**
	 * 
	 * @see org.op.tools.app.IContextOwner#getContext()
	 */
	@Override
	public IContext getContext() {
		return ctx;
	}

	@Override
	public String toString(Number value) {
		return new StringTools(getContext()).toString(value.intValue());
	}
}
