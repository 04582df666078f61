/*
 * Same label lookup, but the bundle chosen by the superclass constructor is replaced with FxTools'
 * default bundle.
 */
package org.op.tools.fx;

import org.op.tools.app.IContext;

public class FxBundleLabelProviderDefaultBundle extends FxBundleLabelProvider {

	public FxBundleLabelProviderDefaultBundle(IContext ctx) {
		super(ctx);

		bundle = FxTools.getInstance(getContext()).getBundleDefault(getContext());
	}

}
