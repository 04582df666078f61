/*
 * List cell for jobs in the basic jobs view. It keeps a job-to-widget map like the advanced cell,
 * but separately for each IContext through SingletonsPerContext. Every lookup creates an empty map
 * for a context on first use, so callers always get a map to read. Each update removes stale
 * entries, restores opacity and preferred height, and shows the job in the widget.
 */
package np.app.fixflick.view;

import java.util.Collection;
import java.util.HashMap;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.JobsViewBasic;
import np.app.fixflick.control.ListWidgetJobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class ListCellJobsViewBasic extends ListCellJobsViewDraggable
{
	private static SingletonsPerContext<HashMap<Job, ListWidgetJobsView>> viewsByModel = new SingletonsPerContext<HashMap<Job, ListWidgetJobsView>>();

	public static Collection<ListWidgetJobsView> getAllWidgets(IContext ctx)
	{
		HashMap<Job, ListWidgetJobsView> map = viewsByModel.get(ctx);
		if (map == null)
		{
			map = new HashMap<Job, ListWidgetJobsView>();
			viewsByModel.put(ctx, map);
		}
		return map.values();
	}

	/**
	 * The job's own context selects the map. Returns null when no cell currently shows the job.
	 */
	public static ListWidgetJobsView getWidget(Job jm)
	{
		HashMap<Job, ListWidgetJobsView> map = viewsByModel.get(jm.getContext());
		if (map == null)
		{
			map = new HashMap<Job, ListWidgetJobsView>();
			viewsByModel.put(jm.getContext(), map);
		}
		return map.get(jm);
	}

	ListWidgetJobsViewBasic wid = null;
	HBox cellroot = new HBox();
	Job lastItem;
	final JobsViewBasic basicView;
	final double opacity;
	final double prefHeight;

	public ListCellJobsViewBasic(JobsViewBasic jobsPaneParent)
	{
		super(jobsPaneParent.getContext());

		basicView = jobsPaneParent;
		String fxmlFile = AppFace.get().getFxml("ListWidgetJobsViewBasic");
		FxTools fxt = FxTools.getInstance(getContext());

		FxRootControl fxrc = fxt.load(fxmlFile);
		cellroot = (HBox) fxrc.root;
		opacity = cellroot.getOpacity();
		prefHeight = cellroot.getPrefHeight();

		wid = (ListWidgetJobsViewBasic) fxrc.controller; // Get controller and
															// configure
		wid.setJobsView(basicView);
		// Lets the cell root take spare horizontal space when it sits in an HBox.
		HBox.setHgrow(cellroot, Priority.ALWAYS);
		setGraphic(cellroot);
	}

	@Override
	protected Pane getCellRoot()
	{
		return cellroot;
	}

	@Override
	protected void updateItem(Job item, boolean empty)
	{
		// The superclass update runs before the map is cleaned, the reverse of the advanced cell's
		// order.
		super.updateItem(item, empty);
		IContext ctx = basicView.getContext();
		HashMap<Job, ListWidgetJobsView> map = viewsByModel.get(ctx);
		if (map == null)
		{
			map = new HashMap<Job, ListWidgetJobsView>();
			viewsByModel.put(ctx, map);
		}
		// The two-argument remove drops lastItem's entry only while it still maps to this widget,
		// since another cell may have taken that job.
		map.remove(lastItem, wid);
		map.remove(item);
		setText(null); // No text in label of super class
		if (cellroot != null)
		{
			cellroot.setOpacity(opacity);
			cellroot.setPrefHeight(prefHeight);
		}
		// An empty cell does not call showDetails, so the widget keeps its previous job while the
		// graphic is removed.
		if (empty)
		{
			lastItem = null;
			setGraphic(null);
		}
		else
		{
			lastItem = item;
			setGraphic(cellroot);
			wid.showDetails(lastItem);
			if (lastItem != null)
				map.put(lastItem, wid);
		}
	}

}
