package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;

/**
 * The projects list of the video editions: a selected video opens in the video editor, whose
 * filters panel goes to the root pane's right side.
 */
public class ProjectsViewEc extends ProjectsView {

	public ProjectsViewEc(IContext ctx) {
		super(ctx);
	}

	@Override
	protected String getVideoEditorFxmlId() {
		return "VideoEditor";
	}

	/**
	 * Takes the filters panel out of the editor, together with the editor's place for it.
	 */
	@Override
	protected Node[] initEditorFiltersPanel(IEditor editor) {
		FxTools.getInstance(getContext()).removeNodeFromParent(((VideoEditor) editor).fxAnchorRight);
		Node filters = editor.getFiltersPanel().fxApContainer;
		VBox.setVgrow(filters, Priority.ALWAYS);
		return new Node[] { filters };
	}
}
