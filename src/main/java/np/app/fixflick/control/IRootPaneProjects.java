package np.app.fixflick.control;

import java.util.List;

import np.app.fixflick.RootScene;

import org.op.video.job.Job;

/**
 * The root pane of a projects layout as its scene and the import dialogs use it.
 */
public interface IRootPaneProjects {

	/** Adds the jobs to the list; with loadIntoEditor the first of them is opened. */
	void addJobs(List<Job> jobs, boolean loadIntoEditor);

	Toolbar getToolbar();

	void setRootScene(RootScene rootScene);

	void stopPlayer();
}
