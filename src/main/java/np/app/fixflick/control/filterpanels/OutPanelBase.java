/*
 * Base for output panels that are loaded from FXML. create loads the file and returns its
 * controller as an OutPanelBase. The filter-related SubPanel hooks are overridden to do nothing,
 * and isPanelSelected always reports false.
 */
package np.app.fixflick.control.filterpanels;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public abstract class OutPanelBase extends SubPanel {

	public static OutPanelBase create(String fxml, IContext ctx) {
		FxRootControl fxrc = FxTools.getInstance(ctx).load(fxml);
		// Throws ClassCastException if the FXML's controller is not an OutPanelBase.
		return (OutPanelBase) fxrc.controller;
	}

	public OutPanelBase(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void enableFilter() {
	}

	@Override
	public void enableRootFromChk() {
	}

	@Override
	protected boolean isPanelSelected() {
		return false;
	}

	@Override
	protected void setRootCheckBox() {
	}

	@Override
	protected void updateEditorPreview() {
	}

}
