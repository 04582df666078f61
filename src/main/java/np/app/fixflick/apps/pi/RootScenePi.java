/*
 * Scene variant that adds nothing and uses RootScene's behaviour unchanged.
 */
package np.app.fixflick.apps.pi;

import javafx.scene.Parent;

import np.app.fixflick.RootScene;

import org.op.tools.app.IContext;

public class RootScenePi extends RootScene {

	public RootScenePi(IContext ctx, Parent parent) {
		super(ctx, parent);
	}

}
