/*
 * Builds a control of one three-thumb range slider and three text fields, each field showing and
 * editing one thumb value. The FXML load produces the controller, and its initialize creates the
 * RangeSlider3, places it in fxHbSlider and binds the fields. Then create applies the caller's
 * range, values, ticks and decimals to that slider. Text typed into a field is parsed, clamped and
 * written to the slider, and each slider move is formatted back into its field.
 */
package org.op.tools.fx.controls;

import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider3;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

// Usage:
//      TripleSliderWithTextField fl3 = TripleSliderWithTextField.create(ctx, 1, 10, 0, 100, 10, 50, 80, 5, false, true, 0);
//      HBox.setHgrow(fl3.fxRoot, Priority.ALWAYS);
//      top2.getChildren().add(fl3.fxRoot);
//      fl3.fxTextField1.setText("10"); //or
//      fl3.fxSlider.setLowValue(15);

public class TripleSliderWithTextField extends ContextOwner {

	public static TripleSliderWithTextField create(final IContext ctx,  final double blockIncrement, final double majorTickUnit, final double min, final double max,
			final double lVal, final double mVal, final double hVal, final int minorTickCount, final boolean snapToTicks,
			final boolean showTickMarks, final int decimals) {

		// create and initialize
		final FxRootControl<TripleSliderWithTextField> f = FxTools.getInstance(ctx).load(FXML);
		// fxSlider is assigned only in initialize, so the load must already have run it before
		// these calls.
		final TripleSliderWithTextField stf = f.controller;
		stf.fxSlider.setBlockIncrement(blockIncrement);
		stf.fxSlider.setMajorTickUnit(majorTickUnit);
		stf.fxSlider.setMin(min);
		stf.fxSlider.setMax(max);
		stf.fxSlider.setLowValue(lVal);
		stf.fxSlider.setMidValue(mVal);
		stf.fxSlider.setHighValue(hVal);
		stf.fxSlider.setMinorTickCount(minorTickCount);
		stf.fxSlider.setSnapToTicks(snapToTicks);
		stf.fxSlider.setShowTickMarks(showTickMarks);
		stf.decimals = decimals;
		stf.minVal = min;
		stf.maxVal = max;
		return stf;
	}

	public static final String FXML = "/org/op/tools/fx/controls/TripleSliderWithTextField.fxml";

	@FXML
	public HBox fxRoot;
	@FXML
	public HBox fxHbSlider;
	
	public RangeSlider3 fxSlider;
	@FXML
	public TextField fxTextField1;
	@FXML
	public TextField fxTextField2;
	@FXML
	public TextField fxTextField3;

	private int decimals = 2;

	double minVal = 0;
	double maxVal = 1;

	public TripleSliderWithTextField(final IContext ctx) {
		super(ctx);
	}

	  /**
	   * Two-way link between tf's text and dblProp. fromString accepts any decimal separator and
	   * clamps to the values that minValProp and maxValProp hold at the moment of each edit. For
	   * example, with min 0 and mid 50, typing "70" into the first field sets the low value to 50.
	   * Unparseable text resets the field to the formatted current value and returns that value
	   * unchanged.
	   */
	  private void bind(final TextField tf, final DoubleProperty dblProp, final DoubleProperty minValProp, final DoubleProperty maxValProp) {
		    final StringConverter<Number> converter = new StringConverter<Number>() {
		      @Override
		      public Number fromString(final String string) {
		        try {
		          double d = new StringTools(getContext()).parseDoubleAnySep(string);
		          d = MathTools.clamp(d, minValProp.get(), maxValProp.get());
		          return d;
		        } catch (final Exception ex) {
		          tf.setText(getTextFieldText(dblProp.getValue()));
		          return dblProp.get();
		        }
		      }
		      @Override
		      public String toString(final Number t) {
		    	return getTextFieldText(t);
		      }
		    };

		    tf.textProperty().bindBidirectional(dblProp, converter);
		  }

	/**
	 * Used by both toString and the parse-failure path, so both show the same format; decimals is
	 * read at each call.
	 */
	private String getTextFieldText(final Number t) {
		Number t2 = new Double(t.doubleValue());
		return new StringTools(getContext()).toString(t2.doubleValue(), this.decimals);
	}

	@FXML
	public void initialize() {
		this.fxSlider = new RangeSlider3(getContext(), 0, 1, 0, 1, 0.5);
		this.fxHbSlider.getChildren().add(this.fxSlider);
		HBox.setHgrow(this.fxSlider, Priority.ALWAYS);

		// Each field is bounded by its neighbours: low between min and mid, mid between low and
		// high, high between mid and max, so typing cannot push one thumb past another.
		bind(this.fxTextField1, this.fxSlider.lowValueProperty(), this.fxSlider.minProperty(),this.fxSlider.midValueProperty());
		bind(this.fxTextField2, this.fxSlider.midValueProperty(), this.fxSlider.lowValueProperty(),this.fxSlider.highValueProperty());
		bind(this.fxTextField3, this.fxSlider.highValueProperty(), this.fxSlider.midValueProperty(),this.fxSlider.maxProperty());

		// Removing JavaFX's default "text-field" class leaves "slidertext" alone to style these
		// fields.
		this.fxTextField1.getStyleClass().remove("text-field");
		this.fxTextField1.getStyleClass().add("slidertext");
		this.fxTextField2.getStyleClass().remove("text-field");
		this.fxTextField2.getStyleClass().add("slidertext");
		this.fxTextField3.getStyleClass().remove("text-field");
		this.fxTextField3.getStyleClass().add("slidertext");

	}

}
