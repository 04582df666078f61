package np.app.fixflick.control;

import javafx.stage.Stage;

import np.app.fixflick.control.filterpanels.CanvasController;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

/**
 * An editor for one job: its player or preview, its filters panel and the deferred preview
 * update. EditorBase holds the common part.
 */
public interface IEditor {

	/** Runs the editor's analysis of the job's video; the callback gets the result. */
	void analyzeVideo(Delegs.BooleanObserver callback);

	void dispose();

	/** The canvas the filter panels draw on, or null where the editor has none. */
	CanvasController getCanvasController();

	Stage getEditorDialogStage();

	FiltersPanel getFiltersPanel();

	Job getJob();

	PlayerAnchorPane getPlayer();

	void initFilterPanel();

	boolean isInitFinished();

	void resume();

	/** Shows the job; returns false when the editor cannot take it. */
	boolean setJob(Job j);

	void setJobsView(JobsViewAdvanced jva);

	void stop();

	void updateFilterCacheAndShowCurrentFrame();

	/** Draws a quick preview now and the full update once the requests stop. */
	void updateFilterCacheAndShowCurrentFrameDelayed();
}
