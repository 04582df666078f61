package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Skin;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;

/**
 * Range slider with a third thumb for a middle value that stays between the low and the high
 * value (e.g. black point, gamma and white point of a levels control). Moving the low or high
 * value past the middle one pushes it along. Its stylesheet comes from
 * AppFace.getCustomRangeSlider3Skin; the middle thumb has the style classes "low-thumb" and
 * "mid-thumb", so it looks like the others unless a stylesheet styles "mid-thumb".
 */
public class RangeSlider3 extends RangeSlider {
	private final DoubleProperty midValue;

	public RangeSlider3(IContext ctx, double min, double max, double lowValue, double highValue, double midValue) {
		super(ctx, min, max, lowValue, highValue);
		this.midValue = new SimpleDoubleProperty(this, "midValue", midValue) {
			@Override
			protected void invalidated() {
				clampMidValue();
			}
		};
		clampMidValue();
		lowValueProperty().addListener(o -> clampMidValue());
		highValueProperty().addListener(o -> clampMidValue());
	}

	public final DoubleProperty midValueProperty() {
		return midValue;
	}

	public final double getMidValue() {
		return midValue.get();
	}

	public final void setMidValue(double value) {
		midValue.set(value);
	}

	private void clampMidValue() {
		double v = midValue.get();
		double clamped = Math.max(getLowValue(), Math.min(getHighValue(), v));
		if (clamped != v)
			midValue.set(clamped);
	}

	@Override
	protected String getFaceStylesheet() {
		return AppFace.get().getCustomRangeSlider3Skin();
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new RangeSlider3Skin(this);
	}
}
