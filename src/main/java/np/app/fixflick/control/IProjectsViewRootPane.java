package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * The pane that shows what a ProjectsView opens: the editor and its filter panels.
 */
public interface IProjectsViewRootPane {

	void closeProject();

	/** Shows the editor root and puts the filter panel nodes beside it. */
	void openProject(Pane root, Node[] nodes);
}
