/*
 * Converts between text and doubles for JavaFX controls. Parsing tries the context's StringTools
 * first and falls back to NumberStringConverter. The result is clamped only when both limits are
 * set, so with min 0 and max 10, "12.5" becomes 10.0. Formatting goes through StringTools with an
 * argument of 2.
 */
package org.op.tools.fx.misc;

import javafx.util.converter.NumberStringConverter;

import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

/**
 * NumberStringConverter for doubles with limits
 */
public class DoubleStringConverter extends NumberStringConverter implements IContextOwner {

	final Double min;
	final Double max;
	final transient IContext ctx;

	public DoubleStringConverter(IContext ctx) {
		this.ctx = ctx;
		min = null;
		max = null;
	}

	public DoubleStringConverter(IContext ctx, Double min, Double max) {
		this.ctx = ctx;
		this.min = min;
		this.max = max;
	}

	@Override
	public Number fromString(String value) {
		double d = 0.0;
		try {
			d = new StringTools(getContext()).parseDoubleAnySep(value);
		} catch (Exception ex) {
			// This fallback runs only when StringTools fails. Its own parse errors propagate, and
			// a null from it would throw here.
			d = super.fromString(value).doubleValue();
		}
		// A single limit on its own has no effect; both must be non-null to clamp.
		if (min != null && max != null) {
			return MathTools.clamp(d, min, max);
		} else {
			return d;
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
		return new StringTools(getContext()).toString(value.doubleValue(), 2);
	}
}
