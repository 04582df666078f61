/*
 * Same scene as its parent, except that the root pane comes from the RootPaneH5 FXML.
 */
package np.app.fixflick.apps.h5;

import javafx.scene.Parent;

import np.app.fixflick.apps.ec.RootSceneEcg;

import org.op.tools.app.IContext;

public class RootSceneH5 extends RootSceneEcg {

	public RootSceneH5(IContext ctx, Parent parent) {
		super(ctx, parent);
	}

	protected String getRootPaneFxmlId() {
		return "RootPaneH5";
	}

}
