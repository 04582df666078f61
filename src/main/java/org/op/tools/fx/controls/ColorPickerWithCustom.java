/*
 * Controller for a color picker paired with a custom-color button. create loads the FXML,
 * optionally attaches its root to a pane and hands back the inner ColorPicker. The button opens a
 * popover whose hex field previews colors live on that picker. One popover callback saves the
 * entered color to the history, and the other restores the color captured when the popover opened.
 */
package org.op.tools.fx.controls;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;

public class ColorPickerWithCustom extends ContextOwner
{

  public static String FXML = "/org/op/tools/fx/controls/ColorPickerWithCustom.fxml";

  /**
   * A null pane just skips attaching the root, leaving placement to the caller. The returned
   * picker is the FXML-created one, so after enableTransparentPicker callers still hold an
   * instance that is no longer in the scene.
   */
  public static ColorPicker create(IContext ctx, Pane p)
  {
    FxRootControl fxrc = FxTools.getInstance(ctx).load(FXML);
    ColorPickerWithCustom cpcp = (ColorPickerWithCustom) fxrc.controller;
    if (p != null && p.getChildren() != null)
    {
      p.getChildren().add((Node) fxrc.root);
    }
    return cpcp.fxColorPicker;
  }

  @FXML
  public ColorPicker fxColorPicker;

  @FXML
  public Button fxBtnCustom;

  @FXML
  public HBox fxRoot;

  @FXML
  public ImageView fxImg;

  public ColorPickerWithCustom(IContext ctx)
  {
    super(ctx);
  }

  /**
   * Swaps the picker for a ColorPickerExtended while keeping its current value; adding at index 0
   * puts the new picker back at the first position in fxRoot.
   */
  public void enableTransparentPicker(boolean transparent, boolean hex, Control eyeDropPicker)
  {
    Color c = fxColorPicker.getValue();
    FxTools.getInstance(getContext()).removeNodeFromParent(fxColorPicker);
    fxColorPicker = new ColorPickerExtended(transparent, hex, eyeDropPicker);
    fxColorPicker.setValue(c);
    fxRoot.getChildren().add(0, fxColorPicker);
  }

  @FXML
  public void fxHandleBtnCustom()
  {
    FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/controls/ColorPickerWithCustomPopover.fxml");
    ColorPickerWithCustomPopover ctrl = (ColorPickerWithCustomPopover) fxrc.controller;
    ctrl.setParent(fxColorPicker);

    PopOverCreator poc = PopOverCreator.getInstance(getContext());
    // Captured before the popover can change the picker, so the second callback can undo the live
    // preview.
    final Color orig = fxColorPicker.getValue();
    poc.createPopOver(fxBtnCustom, (Node) fxrc.root, ctrl, new Runnable()
    {
      @Override
      public void run()
      {
        // Only a valid six-digit hex entry yields a color; anything else leaves the history
        // unchanged.
        Color color = ctrl.getColor();
        if (color != null)
        {
          ctrl.saveHistory(color);
        }
      }
    },
            new Runnable()
    {

      @Override
      public void run()
      {
        fxColorPicker.setValue(orig);
      }
    });
  }

  /**
   * @return the color
   */
  public Color getColor()
  {
    return fxColorPicker.getValue();
  }

  /**
   * @param color the color to set
   */
  public void setColor(Color color)
  {
    fxColorPicker.setValue(color);
  }

}
