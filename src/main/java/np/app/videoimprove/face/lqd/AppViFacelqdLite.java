package np.app.videoimprove.face.lqd;

import javafx.scene.Parent;

import np.app.fixflick.apps.lite.RootSceneLite;

import org.apache.commons.lang3.ArrayUtils;
import org.op.tools.app.IContext;

/**
 * The face of the Lite edition: the projects face with the Lite scene, whose settings name its root
 * pane (fxmlroot) and the tool bar's freebie link, and whose tool bar (a view of its own folder)
 * shows that link.
 */
public class AppViFacelqdLite extends AppViFacelqdEc {

	private static final String FXML_LITE = "/np/app/videoimprove/face/lqd/fxml/lite/";
	private static final String PROPS_LITE = "/np/app/videoimprove/face/lqd/lite.properties";

	@Override
	public Object getRootScene(IContext ctx, Object stageObj, Object root) {
		return new RootSceneLite(ctx, (Parent) root);
	}

	@Override
	protected String[] getPathsFxml() {
		return ArrayUtils.insert(0, super.getPathsFxml(), FXML_LITE);
	}

	@Override
	public String getPropFileWin() {
		return PROPS_LITE;
	}

	@Override
	public String getPropFileMac() {
		return PROPS_LITE;
	}
}
