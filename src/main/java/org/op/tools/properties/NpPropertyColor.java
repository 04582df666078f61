/*
 * Observable AWT Color. Since convert is not overridden, values are stored as given, and get casts
 * them back to Color.
 */
package org.op.tools.properties;

import java.awt.Color;

/**
 * Observable AWT colour.
 */
public class NpPropertyColor extends NpProperty {

	public NpPropertyColor(NpPropertyListener listener, Color initial) {
		super(listener, initial);
	}

	public Color get() {
		return (Color) getValue();
	}

	public void set(Color c) {
		super.set(c);
	}
}
