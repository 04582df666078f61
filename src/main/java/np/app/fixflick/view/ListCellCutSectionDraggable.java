/*
 * Base list cell that lets the user reorder cut sections by drag and drop inside one ListView. On
 * drag start, each selected section is encoded as its identity hash code, one per line. On drop,
 * the target cell rebuilds the list as unselected items before the target, then the dragged ones,
 * then the rest, and copies the editor's sections into the Job. While a drag hovers, a top border
 * on the subclass's cell root marks the insert point.
 */
package np.app.fixflick.view;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.VideoEditor;

import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

abstract class ListCellCutSectionDraggable extends ListCell<CutSection> implements IContextOwner
{
	/**
	 * A 1-pixel top border, pushed 1 pixel outward by the negative inset.
	 */
	private static final String DRAGSTYLE = "-fx-border-color: -contcolor2-light; -fx-border-width: 1 0 0 0; -fx-border-insets: -1 0 0 0;";
	private final IContext ctx;
	protected final VideoEditor vidEditor;

	protected ListCellCutSectionDraggable(VideoEditor vidEditor)
	{
		ctx = vidEditor.getContext();
		this.vidEditor = vidEditor;

		setOnDragDetected(new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(MouseEvent event)
			{
				if (getItem() == null)
					return;

				String draggedFileNames = getDraggedSections();
				// No drag starts when nothing is selected, but the event is still consumed.
				if (draggedFileNames.length() > 0)
				{
					Image draggedImage = getDraggedImage();
					Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
					ClipboardContent content = new ClipboardContent();
					content.putString(draggedFileNames);
					dragboard.setDragView(draggedImage);
					dragboard.setContent(content);
				}
				event.consume();
			}
		});
		setOnDragOver(new EventHandler<DragEvent>()
		{
			@Override
			public void handle(DragEvent event)
			{
				// A cell never accepts its own drag; any string payload is accepted as MOVE.
				if (event.getGestureSource() != ListCellCutSectionDraggable.this && event.getDragboard().hasString())
				{
					event.acceptTransferModes(TransferMode.MOVE);
				}
			}
		});
		setOnDragEntered(new EventHandler<DragEvent>()
		{
			@Override
			public void handle(DragEvent event)
			{
				if (event.getGestureSource() != ListCellCutSectionDraggable.this && event.getDragboard().hasString())
				{
					getCellRoot().setStyle(DRAGSTYLE);
				}
			}
		});
		setOnDragExited(new EventHandler<DragEvent>()
		{
			@Override
			public void handle(DragEvent event)
			{
				if (event.getGestureSource() != ListCellCutSectionDraggable.this && event.getDragboard().hasString())
				{
					getCellRoot().setStyle("");
				}
			}
		});
		setOnDragDropped(new EventHandler<DragEvent>()
		{
			@Override
			public void handle(DragEvent event)
			{
				if (getItem() == null)
					return;

				Dragboard db = event.getDragboard();
				// Only drags that start in a cell of this same ListView are handled. Other drops
				// are left incomplete.
				if (db.hasString() && event.getGestureSource() instanceof ListCell
						&& ((ListCell<?>) event.getGestureSource()).getListView() == getListView())
				{
					// indexOf returns the first equal item, and that position is where the dragged
					// block is inserted.
					int thisIdx = getListView().getItems().indexOf(getItem());
					ArrayList<CutSection> draggedSections = getDraggedSections(db.getString(), thisIdx);
					getListView().getItems().clear();
					getListView().getItems().addAll(draggedSections);
					saveJobChange(draggedSections);
					event.setDropCompleted(true);
					event.consume();
				}
			}
		});
		setOnDragDone(new EventHandler<DragEvent>()
		{
			@Override
			public void handle(DragEvent event)
			{
				event.consume();
			}
		});
	}

	protected abstract Pane getCellRoot();

	@Override
	public IContext getContext()
	{
		return ctx;
	}

	private Image getDraggedImage()
	{
		return null;
	}

	/**
	 * Builds the drag payload from every selected section, each code followed by a newline, so two
	 * selected sections give two lines.
	 */
	private String getDraggedSections()
	{
		String sections = "";
		for (CutSection csm : getListView().getSelectionModel().getSelectedItems())
		{
			sections += System.identityHashCode(csm) + "\n";
		}
		return sections;
	}

	/**
	 * Sorts the current items into three groups by position relative to dragToIdx, keeping each
	 * group's original order. For items A,B,C,D with B dropped on D at index 3: before is A,C,
	 * dragged is B and after is D, giving A,C,B,D. When the drop target is not itself dragged, it
	 * lands in after, so the block goes above it.
	 */
	private ArrayList<CutSection> getDraggedSections(String string, int dragToIdx)
	{
		ArrayList<CutSection> jms = new ArrayList<CutSection>();
		ArrayList<CutSection> before = new ArrayList<CutSection>();
		ArrayList<CutSection> dragged = new ArrayList<CutSection>();
		ArrayList<CutSection> after = new ArrayList<CutSection>();

		String[] sections = string.split("\n");

		// loop through sections and sort them into before, dragged or after
		int i = 0;
		for (CutSection csm : getListView().getItems())
		{
			boolean isCsmDragged = false;
			for (String s : sections)
			{
				if (String.valueOf(System.identityHashCode(csm)).equals(s))
				{
					// current section is dragged
					dragged.add(csm);
					isCsmDragged = true;
					break;
				}
			}
			if (isCsmDragged == false)
			{
				// current section is NOT dragged
				if (i < dragToIdx)
				{
					before.add(csm);
				}
				else
				{
					after.add(csm);
				}
			}
			i++;
		}

		jms.addAll(before);
		jms.addAll(dragged);
		jms.addAll(after);

		return jms;
	}

	/**
	 * Takes the Job from the first reordered section and replaces its cut sections with the
	 * editor's getCutSections list, then marks it changed. Exceptions are printed and swallowed.
	 */
	private void saveJobChange(ArrayList<CutSection> draggedSections)
	{
		try
		{
			System.out.println("save");
			Job job = draggedSections.get(0).getJob();
			job.getCutSections().clear();
			for (CutSection csm : vidEditor.getCutSections())
			{
				job.getCutSections().add(csm);
			}
			job.changed(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
