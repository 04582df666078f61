package org.op.tools.fx.controls;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.skin.ScrollPaneSkin;

/**
 * Skin of ScrollPane2. It keeps the standard ScrollPane look and behaviour; ScrollPane2 names
 * this class so the skin can be changed in one place.
 */
public class ScrollPaneSkin2 extends ScrollPaneSkin {

	public ScrollPaneSkin2(ScrollPane scrollPane) {
		super(scrollPane);
	}
}
