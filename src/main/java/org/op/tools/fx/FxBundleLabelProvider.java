/*
 * Resolves label ids to text from the ResourceBundle that FxTools returns for the context.
 * Subclasses may replace the bundle after this constructor runs.
 */
package org.op.tools.fx;

import java.util.ResourceBundle;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.ILabelProvider;

public class FxBundleLabelProvider extends ContextOwner implements ILabelProvider {

	protected ResourceBundle bundle;

	public FxBundleLabelProvider(IContext ctx) {
		super(ctx);

		bundle = FxTools.getInstance(getContext()).getBundle(getContext());
	}

	@Override
	public String getLabel(String id) {
		try {
			// String.valueOf also turns non-string bundle entries into text. A missing key throws,
			// is logged, and gives null, so callers must handle null.
			Object s = bundle.getObject(id);
			return String.valueOf(s);
		} catch (Exception ex) {
			log("FxBundleLabelProvider.getLabel(" + id + "): " + ex.getMessage());
			return null;
		}

	}
}
