/*
 * A ColorPicker whose enableLocalization hook has an empty body.
 */
package org.op.tools.fx.controls;

import javafx.scene.control.ColorPicker;

public class JFXColorPickerLocalized extends ColorPicker
{

  public void enableLocalization()
  {
  }
}
