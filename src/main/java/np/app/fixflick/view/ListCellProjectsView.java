package np.app.fixflick.view;

import np.app.fixflick.control.ProjectsView;

import org.op.tools.app.AppFace;

/**
 * Shows one job of a ProjectsView with the projects row (ListWidgetProjectsView): thumbnail, file
 * name and last use.
 */
public class ListCellProjectsView extends ListCellJobsViewAdvanced
{
	public ListCellProjectsView(ProjectsView parent)
	{
		super(parent);
	}

	/**
	 * Called from the super constructor, so it must not use fields of this class.
	 */
	@Override
	protected String getListWidgetFxml()
	{
		return AppFace.get().getFxml("ListWidgetProjectsView");
	}
}
