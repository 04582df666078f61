package np.app.videoimprove.face.lqd;

import javafx.scene.Parent;

import np.app.fixflick.apps.h5.RootSceneH5;

import org.op.tools.app.IContext;

/**
 * The face of the HTML5 edition: the projects face with the H5 scene.
 */
public class AppViFacelqdH5 extends AppViFacelqdEc {

	@Override
	public Object getRootScene(IContext ctx, Object stageObj, Object root) {
		return new RootSceneH5(ctx, (Parent) root);
	}
}
