/*
 * A job list with multiple selection that builds its cells and widgets through
 * ListCellJobsViewBasic. When it is shown, it also scrolls to the selected job.
 */
package np.app.fixflick.control;

import java.util.Collection;

import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;

import np.app.fixflick.view.ListCellJobsViewBasic;

import org.op.tools.app.IContext;
import org.op.video.job.Job;

public class JobsViewBasic extends JobsView {
    public JobsViewBasic(IContext ctx) {
        super(ctx);
    }

    @Override
    protected Collection<ListWidgetJobsView> getAllWidgets() {
        return ListCellJobsViewBasic.getAllWidgets(getContext());
    }

    @Override
    protected ListCell<Job> getListCellFactory() {
        return new ListCellJobsViewBasic(this);
    }

    @Override
    protected SelectionMode getListSelectionMode() {
        return SelectionMode.MULTIPLE;
    }

    @Override
    protected ListWidgetJobsView getWidget(Job job) {
        return ListCellJobsViewBasic.getWidget(job);
    }

    @Override
    public void setShowing(boolean showing) {
        // The base call refreshes the thumbnails first. Scrolling happens only when the list is
        // being shown, not when it is hidden.
        super.setShowing(showing);
        if (showing) {
            scrollListToSelectedItem();
        }
    }
}
