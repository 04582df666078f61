package np.app.fixflick.control;

import java.util.List;

import org.op.video.job.Job;

/**
 * What the Toolbar asks of the pane it belongs to: the open editor and the jobs its copy, paste
 * and reset act on.
 */
public interface IToolbarDataProvider {

	/** The open editor, or null. */
	IEditor getActiveEditor();

	/** The job whose filters are copied, or null. */
	Job getSelectedJobForCopy();

	/** The jobs that paste and reset apply to; never null. */
	List<Job> getSelectedJobsForPasteReset();
}
