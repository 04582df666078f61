/*
 * List cell for cut sections that shows each section through a form loaded from the
 * VideoEditorCutSection FXML. The form's controller is registered with VideoEditorCutSectionFixer
 * and bound to the parent editor, and reordering by drag comes from the parent class.
 */
package np.app.fixflick.view;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoEditorCutSection;
import np.app.fixflick.control.VideoEditorCutSectionFixer;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;

public class ListCellCutSection extends ListCellCutSectionDraggable
{
	VideoEditorCutSection vecp = null;
	HBox cellroot = new HBox();
	CutSection lastItem = null;

	public ListCellCutSection(VideoEditor vidEditorParent)
	{
		super(vidEditorParent);
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("VideoEditorCutSection"));
		cellroot = (HBox) fxrc.root;

		vecp = (VideoEditorCutSection) fxrc.controller; // Get controller and
														// configure
		VideoEditorCutSectionFixer.getInstance(getContext()).add(vecp);
		// vidEditor is the protected field assigned in the superclass constructor, so it is
		// already set here.
		vecp.setVideoEditor(vidEditor);
		setGraphic(cellroot);
	}

	@Override
	protected Pane getCellRoot()
	{
		return cellroot;
	}

	/**
	 * Cells are reused, so the single controller is refilled with whichever section the cell now
	 * holds. An empty cell drops its graphic and lastItem.
	 */
	@Override
	protected void updateItem(CutSection item, boolean empty)
	{
		super.updateItem(item, empty);
		setText(null); // No text in label of super class

		if (empty)
		{
			lastItem = null;
			setGraphic(null);
		}
		else
		{
			lastItem = item;
			setGraphic(cellroot);
			vecp.showDetails(lastItem);
		}
	}

}
