package np.app.videoimprove.face.lqd;

import javafx.scene.Parent;

import np.app.fixflick.apps.ec.RootSceneEcg;

import org.apache.commons.lang3.ArrayUtils;
import org.op.tools.app.IContext;

/**
 * The face of the projects edition Ec: the video improver's face with the Ec scene. Its views
 * are looked up first in a folder of its own, whose main window holds no tool bar, tabs or export
 * pane: the scene adds its root pane there.
 */
public class AppViFacelqdEc extends AppViFacelqd {

	private static final String FXML_PROJECTS = "/np/app/videoimprove/face/lqd/fxml/projects/";

	@Override
	public Object getRootScene(IContext ctx, Object stageObj, Object root) {
		return new RootSceneEcg(ctx, (Parent) root);
	}

	@Override
	protected String[] getPathsFxml() {
		return ArrayUtils.insert(0, super.getPathsFxml(), FXML_PROJECTS);
	}
}
