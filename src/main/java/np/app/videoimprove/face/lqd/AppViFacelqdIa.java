package np.app.videoimprove.face.lqd;

import javafx.scene.Parent;

import np.app.fixflick.apps.ia.RootSceneIa;

import org.apache.commons.lang3.ArrayUtils;
import org.op.tools.app.IContext;
import org.op.video.job.JobFactory;

/**
 * The face of the folder edition: the projects face with the Ia scene, whose projects list (a view
 * of its own folder) opens the icon editor.
 */
public class AppViFacelqdIa extends AppViFacelqdEc {

	private static final String FXML_IA = "/np/app/videoimprove/face/lqd/fxml/ia/";

	@Override
	public Object getRootScene(IContext ctx, Object stageObj, Object root) {
		return new RootSceneIa(ctx, (Parent) root);
	}

	/**
	 * The icon editor animates images, so their jobs may be exported to video formats.
	 */
	@Override
	public void initFromContext(IContext ctx) {
		super.initFromContext(ctx);
		JobFactory.IS_ALLOW_IMAGE_TO_VIDEO = true;
	}

	@Override
	protected String[] getPathsFxml() {
		return ArrayUtils.insert(0, super.getPathsFxml(), FXML_IA);
	}
}
