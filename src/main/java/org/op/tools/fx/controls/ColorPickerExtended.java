/*
 * A ColorPicker subclass that only records, at construction, the transparency and hex flags and
 * the eye-dropper control it is given.
 */
package org.op.tools.fx.controls;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;

public class ColorPickerExtended extends ColorPicker
{

  private boolean isTransparent = true;
  private boolean isHex = false;
  private Control eyeDropper = null;

  public ColorPickerExtended(boolean transp, boolean hex, Control eyeDropper)
  {
    isTransparent = transp;
    isHex = hex;
    this.eyeDropper = eyeDropper;
  }
}
