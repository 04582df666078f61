/*
 * Puts a given list of menu items into one JavaFX ContextMenu, which is built in the constructor
 * and always returned as the same instance.
 */
package org.op.tools.fx;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class AppWrapMenuFx {
	final ContextMenu cm = new ContextMenu();

	public AppWrapMenuFx(List<MenuItem> items) {
		cm.getItems().addAll(items);
	}

	public ContextMenu getContextMenu() {
		return cm;
	}

}
