/*
 * List cell for jobs in the advanced jobs view that loads its widget from FXML. It keeps a static
 * map from each displayed Job to the widget showing it, read through getWidget and getAllWidgets.
 * Each update removes stale map entries and restores the opacity and height captured at
 * construction. It then schedules a navigator relink.
 */
package np.app.fixflick.view;

import java.util.Collection;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.ListWidgetJobsView;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class ListCellJobsViewAdvanced extends ListCellJobsViewDraggable
{
	/**
	 * Static and shared by every instance regardless of context. It is keyed by Job, so a job maps
	 * to at most one widget.
	 */
	private static HashMap<Job, ListWidgetJobsView> viewsByModel = new HashMap<Job, ListWidgetJobsView>();

	public static Collection<ListWidgetJobsView> getAllWidgets()
	{
		return viewsByModel.values();
	}

	public static ListWidgetJobsView getWidget(Job jm)
	{
		return viewsByModel.get(jm);
	}

	ListWidgetJobsView wid = null;
	HBox cellroot = new HBox();
	Job lastItem;
	final JobsViewAdvanced advancedView;
	final double opacity;
	final double prefHeight;

	public ListCellJobsViewAdvanced(JobsViewAdvanced parent)
	{
		super(parent.getContext());

		advancedView = parent;
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(getListWidgetFxml());
		cellroot = (HBox) fxrc.root;
		// Captured once from the FXML so that updateItem can restore them each time the cell is
		// reused.
		opacity = cellroot.getOpacity();
		prefHeight = cellroot.getPrefHeight();

		wid = (ListWidgetJobsView) fxrc.controller; // Get controller and
													// configure
		wid.setJobsView(advancedView);
		setGraphic(cellroot);
		advancedView.linkNavigator();
	}

	@Override
	protected Pane getCellRoot()
	{
		return cellroot;
	}

	/**
	 * Subclasses can override this to load a different widget layout.
	 */
	protected String getListWidgetFxml()
	{
		return AppFace.get().getFxml("ListWidgetJobsViewAdvanced");
	}

	@Override
	protected void updateItem(Job item, boolean empty)
	{
		// The old item's entry is removed only if it still points at this widget, because another
		// cell may now show that job. The new item's entry is cleared before being re-added below.
		if (lastItem != null && viewsByModel.get(lastItem) == wid)
			viewsByModel.remove(lastItem);
		viewsByModel.remove(item);
		super.updateItem(item, empty);
		setText(null); // No text in label of super class
		if (cellroot != null)
		{
			cellroot.setOpacity(opacity);
			cellroot.setPrefHeight(prefHeight);
		}
		if (empty)
		{
			wid.showDetails(null);
			lastItem = null;
			setGraphic(null);
		}
		else
		{
			lastItem = item;
			setGraphic(cellroot);
			wid.showDetails(lastItem);
			if (lastItem != null)
				viewsByModel.put(lastItem, wid);
		}
		// Runs on the FX thread after this update returns.
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				advancedView.linkNavigator();
			}
		});
	}

}
