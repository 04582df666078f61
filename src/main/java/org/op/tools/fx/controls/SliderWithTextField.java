/*
 * Controller pairing a Slider with a TextField bound to its value in both directions. create
 * configures the slider and the formatting state. The text shows the slider value minus
 * textOffsetValue, as an integer or with the given decimals. Typed text is parsed back, the offset
 * is added and the result is range-checked against minVal and maxVal. Invalid input leaves the
 * slider where it is, and the text is restored from the slider when focus changes. A double-click
 * on the slider can reset it to a default value.
 */
package org.op.tools.fx.controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;

public class SliderWithTextField extends ContextOwner
{

  public static final String FXML = "/org/op/tools/fx/controls/SliderWithTextField.fxml";

  public static SliderWithTextField create(IContext ctx, double blockIncrement, double majorTickUnit, double min, double max, double value, int minorTickCount, boolean snapToTicks, boolean showTickMarks, boolean intValues, int decimals)
  {
    FxRootControl fxrc = FxTools.getInstance(ctx).load(FXML);
    SliderWithTextField stf = (SliderWithTextField) fxrc.controller;
    stf.fxSlider.setBlockIncrement(blockIncrement);
    stf.fxSlider.setMajorTickUnit(majorTickUnit);
    stf.fxSlider.setMin(min);
    stf.fxSlider.setMax(max);
    stf.fxSlider.setValue(value);
    stf.fxSlider.setMinorTickCount(minorTickCount);
    stf.fxSlider.setSnapToTicks(snapToTicks);
    stf.fxSlider.setShowTickMarks(showTickMarks);
    // The converter reads these fields on every conversion, so they take effect from the next
    // change rather than for text already shown.
    stf.isIntField = intValues;
    stf.decimals = decimals;
    // The converter's range check uses these copies, not the slider's own min and max.
    stf.minVal = min;
    stf.maxVal = max;
    return stf;
  }

  @FXML
  public HBox fxRoot;

  @FXML
  public Slider fxSlider;

  @FXML
  public TextField fxTextField;

  private double defaultDblClickVal = 0.0;
  private boolean defaultDblClickValEventSet = false;
  private boolean isIntField = false;
  /**
   * Subtracted for display and added back when parsing; with offset 10, a slider value of 25 shows
   * as 15, and typing 20 sets the slider to 30.
   */
  private double textOffsetValue = 0.0;
  private int decimals = 2;

  double minVal = 0.0;
  double maxVal = 1.0;

  public SliderWithTextField(IContext ctx)
  {
    super(ctx);
  }

  private void bind()
  {
    fxTextField.textProperty().bindBidirectional(fxSlider.valueProperty(), new StringConverter<Number>()
    {
      @Override
      public Number fromString(String string)
      {
        try
        {
          double d;
          int i;
          // Empty text keeps the current value instead of failing to parse.
          if (string.length() == 0)
          {
            return fxSlider.getValue();
          }

          if (!isIntField)
          {
            d = textOffsetValue + (new StringTools(getContext())).parseDoubleAnySep(string);
            if (d >= minVal && d <= maxVal)
            {
              return d;
            }
            // Out-of-range values fall into the catch below, which returns the current slider
            // value, so the slider does not move.
            throw new Exception();
          }

          // Integer mode parses strictly, so "2.5" is rejected; the offset is truncated to int
          // before it is added.
          i = (int) textOffsetValue + Integer.parseInt(string);

          if ((i >= minVal) && (i <= maxVal))
          {
            return i;
          }
          throw new Exception();

        }
        catch (Exception ex)
        {
          return fxSlider.getValue();
        }
      }

      @Override
      public String toString(Number t)
      {
        return getTextFieldText(t);
      }
    });
  }

  public double dblVal()
  {
    return fxSlider.getValue();
  }

  private void focusListener()
  {
    fxTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
    {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
      {
        // Runs on both focus gain and focus loss, replacing any invalid or partial text with the
        // slider's formatted value.
        setTextFromSlider();
      }
    });
  }

  private String getTextFieldText(Number t)
  {
    // The offset is subtracted before formatting; in integer mode the result is truncated toward
    // zero, so 2.9 shows as 2.
    Number t2 = new Double(t.doubleValue() - textOffsetValue);
    if (!isIntField)
    {
      return new StringTools(getContext()).toString(t2.doubleValue(), decimals);
    }

    return "" + t2.intValue();

  }

  @FXML
  public void initialize()
  {
    bind();
    focusListener();
    fxSlider.setFocusTraversable(false);
    fxTextField.setFocusTraversable(false);
    fxTextField.getStyleClass().remove("text-field");
    fxTextField.getStyleClass().add("slidertext");
  }

  public int intVal()
  {
    return (int) fxSlider.getValue();
  }

  public void set(double val)
  {
    fxSlider.setValue(val);
  }

  public void setDoubleClickDefaultValue(double val)
  {
    defaultDblClickVal = val;

    // Only the first call installs the handler; later calls just change the value it applies.
    if (defaultDblClickValEventSet)
    {
      return;
    }

    defaultDblClickValEventSet = true;

    // setOnMousePressed replaces any handler already set on the slider's onMousePressed property.
    fxSlider.setOnMousePressed(new EventHandler<MouseEvent>()
    {
      @Override
      public void handle(MouseEvent mouseEvent)
      {
        // Checked on press, so the second press of a double-click resets the slider before the
        // button is released.
        if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2)
        {
          fxSlider.setValue(defaultDblClickVal);
        }
      }
    });

  }

  private void setTextFromSlider()
  {
    fxTextField.setText(getTextFieldText(fxSlider.getValue()));
  }

  public void setTextOffsetValue(double textOffsetValue)
  {
    try
    {
      this.textOffsetValue = textOffsetValue;
      // Refreshes the text at once, since the binding only reformats when the slider value
      // changes.
      setTextFromSlider();
    }
    catch (Exception e)
    {
    }
  }

}
