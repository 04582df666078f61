/*
 * Stylizer that does nothing: the loaded node tree and its controller are left untouched.
 */
package org.op.tools.fx;

import javafx.scene.Parent;

public class FxLoadStylizerDefault implements IFxLoadStylizer {

	@Override
	public void stylize(Parent p, Object controller) {
	}

}
