package np.app.fixflick.control;

import javafx.scene.Node;

import org.op.tools.app.IContext;

/**
 * The projects list of the folder edition: a selected project opens in the icon editor, whose
 * animate, palette and output panels go to the root pane's right side.
 */
public class ProjectsViewIa extends ProjectsView {

	public ProjectsViewIa(IContext ctx) {
		super(ctx);
	}

	@Override
	protected String getVideoEditorFxmlId() {
		return "IconEditor";
	}

	@Override
	protected Node[] initEditorFiltersPanel(IEditor editor) {
		IconEditor ie = (IconEditor) editor;
		return new Node[] { ie.createPanelAnimate(), ie.createPanelPalette(), ie.createOutPanel() };
	}
}
