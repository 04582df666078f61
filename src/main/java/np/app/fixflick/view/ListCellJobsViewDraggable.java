/*
 * Base list cell that lets the user reorder jobs by drag and drop inside one ListView. The drag
 * payload is the input file name of each selected job, one per line, and the drag image is the
 * selected job's thumbnail. On drop, jobs whose file name is in the payload move as one block in
 * front of the drop target. Subclasses supply the cell root that shows a top border while a drag
 * hovers.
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

import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.video.job.Job;

public abstract class ListCellJobsViewDraggable extends ListCell<Job> implements IContextOwner
{
	/**
	 * A 2-pixel top border drawn 6 pixels outside the cell marks where the drop will insert.
	 */
	private static final String DRAGSTYLE = "-fx-border-color: -contcolor2-light; -fx-border-width: 2 0 0 0; -fx-border-insets: -6 0 0 0;";
	private final IContext ctx;

	protected ListCellJobsViewDraggable(IContext ctx)
	{
		this.ctx = ctx;

		setOnDragDetected(new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(MouseEvent event)
			{
				if (getItem() == null)
					return;

				String draggedFileNames = getDraggedFileNames();
				// Nothing is dragged when no job is selected.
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
				if (event.getGestureSource() != ListCellJobsViewDraggable.this && event.getDragboard().hasString())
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
				if (event.getGestureSource() != ListCellJobsViewDraggable.this && event.getDragboard().hasString())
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
				if (event.getGestureSource() != ListCellJobsViewDraggable.this && event.getDragboard().hasString())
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
				// Only drags from a cell of this same ListView cause a reorder; other drops are
				// left incomplete.
				if (db.hasString() && event.getGestureSource() instanceof ListCell
						&& ((ListCell<?>) event.getGestureSource()).getListView() == getListView())
				{
					int thisIdx = getListView().getItems().indexOf(getItem());
					ArrayList<Job> draggedJobs = getDraggedJobs(db.getString(), thisIdx);
					// The ListView items are replaced with the new order. No Job is written here,
					// unlike the cut section cell.
					getListView().getItems().clear();
					getListView().getItems().addAll(draggedJobs);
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

	private String getDraggedFileNames()
	{
		String files = "";
		for (Job jm : getListView().getSelectionModel().getSelectedItems())
		{
			files += jm.getInputFile().getFileName() + "\n";
		}
		return files;
	}

	private Image getDraggedImage()
	{
		// Uses the selection model's single selected item for the thumbnail, even when several
		// jobs are dragged.
		Job jm = getListView().getSelectionModel().getSelectedItem();
		return jm.getThumbnail().getImage();
	}

	/**
	 * Jobs are matched by input file name, so every job whose name is in the payload joins the
	 * dragged block. For jobs a,b,c with c dropped on a at index 0: before is empty, dragged is c
	 * and after is a,b, giving c,a,b.
	 */
	private ArrayList<Job> getDraggedJobs(String string, int dragToIdx)
	{
		ArrayList<Job> jms = new ArrayList<Job>();
		ArrayList<Job> before = new ArrayList<Job>();
		ArrayList<Job> dragged = new ArrayList<Job>();
		ArrayList<Job> after = new ArrayList<Job>();

		// split drops the trailing empty string left by the final newline.
		String[] filenames = string.split("\n");

		// loop through jobmodels and sort them into before, dragged or after
		int i = 0;
		for (Job jm : getListView().getItems())
		{
			boolean isJmDragged = false;
			for (String f : filenames)
			{
				if (jm.getInputFile().getFileName().equals(f))
				{
					// current job is dragged
					dragged.add(jm);
					isJmDragged = true;
					break;
				}
			}
			if (isJmDragged == false)
			{
				// current job is NOT dragged
				if (i < dragToIdx)
				{
					before.add(jm);
				}
				else
				{
					after.add(jm);
				}
			}
			i++;
		}

		jms.addAll(before);
		jms.addAll(dragged);
		jms.addAll(after);

		return jms;
	}

}
