/*
 * A ScrollPane whose default skin is a ScrollPaneSkin2 rather than the standard ScrollPane skin.
 */
package org.op.tools.fx.controls;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;

public class ScrollPane2 extends ScrollPane
{

  @Override
  protected Skin<?> createDefaultSkin()
  {
    return new ScrollPaneSkin2(this);
  }
}
