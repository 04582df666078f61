package np.app.videoimprove.face.lqd;

import javafx.scene.Parent;

import np.app.fixflick.apps.pi.RootScenePi;

import org.op.tools.app.IContext;

/**
 * The face of the Pi edition: the video improver's face with the Pi scene.
 */
public class AppViFacelqdPi extends AppViFacelqd {

	@Override
	public Object getRootScene(IContext ctx, Object stageObj, Object root) {
		return new RootScenePi(ctx, (Parent) root);
	}
}
