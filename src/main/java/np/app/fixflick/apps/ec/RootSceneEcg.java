/*
 * Builds the main scene for this app variant by loading a root pane from FXML into a stacked
 * layout, and turns lists of files into jobs. rp, the controller that receives imported jobs and
 * owns the player and toolbar, stays null until initControls runs, so createJobs and getToolbar
 * depend on it having run. createJobs shows an import progress dialog, and once that finishes it
 * dates and reorders the jobs from history before handing them to rp. loadFilesList restores files
 * from command-line arguments later on the FX thread without loading them into the editor, and
 * subclasses choose another root pane by overriding getRootPaneFxmlId.
 */
package np.app.fixflick.apps.ec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.JobsListRestore;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.IRootPaneProjects;
import np.app.fixflick.control.ImportProgressSingleFileDialog;
import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.JobHistoryReader;
import np.app.fixflick.db.JobTrace;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class RootSceneEcg extends RootScene {

	protected IRootPaneProjects rp;
	
	public RootSceneEcg(IContext ctx, Parent parent) {
		super(ctx, parent);
	}

	/**
	 * Reorders jobs in place: each job matched by a loadable trace takes that trace's save date
	 * and moves to the front, in history order, and a job matched by several traces keeps the
	 * first date. For example, jobs [A, B, C] with traces for C then A become [C, A, B].
	 */
	private void addHistoryDates(List<Job> jobs) {
		List<Job> jobsWithDate = new ArrayList<Job>();
		JobHistoryReader jhr = new JobHistoryReader(getContext());
		List<JobTrace> readJobsHistory = jhr.readJobsHistory();
		for (JobTrace jt : readJobsHistory) {
			if (jt != null && jt.canLoad()) {
				Job j = getJobForTrace(jt, jobs);
				if (j != null && !jobsWithDate.contains(j)) {
					j.setLastHistoryUseDate(jt.getLastSaveDate());
					jobsWithDate.add(j);
				}
			}
		}
		jobs.removeAll(jobsWithDate);
		jobs.addAll(0, jobsWithDate);
	}

	public void createJobs(List<File> draggedFiles) {
		createJobs(draggedFiles, true);
	}

	/**
	 * An empty list does nothing; loadIntoEditor reaches rp.addJobs only inside the dialog's
	 * completion callback.
	 */
	private void createJobs(List<File> draggedFiles, boolean loadIntoEditor) {
		if (draggedFiles.size() > 0) {
			rp.stopPlayer();
			
			String fxml = AppFace.get().getFxml("ImportProgressSingleFileDialog");
			FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxml);
			final ImportProgressSingleFileDialog ipd = (ImportProgressSingleFileDialog) fxrc.controller;
			ipd.setFiles(draggedFiles);
			ipd.show(fxrc, JavaApplication.getLabel("importing"), false, new Runnable() {
				@Override
				public void run() {
					List<Job> jobs = ipd.getJobs();
					// If the dialog yields no job list, nothing is added.
					if (null != jobs) {
						addHistoryDates(jobs);
						rp.addJobs(jobs, loadIntoEditor);
					}
				}
			});
		}
	}

	public JobsView getActiveJobsview() {
		return null;
	}

	/**
	 * Matches on file name alone, so inputs with the same name in different folders all resolve to
	 * the first one in the list.
	 */
	private Job getJobForTrace(JobTrace jt, List<Job> jobs) {
		if (jt != null && jt.canLoad()) {
			for (Job j : jobs) {
				if (jt.getFileName().equals(j.getInputFile().getFileName())) {
					return j;
				}
			}
		}
		return null;
	}

	protected String getRootPaneFxmlId() {
		return "RootPaneEcV2";
	}

	public IRootPaneProjects getRp() {
		return rp;
	}

	public Toolbar getToolbar() {
		return rp.getToolbar();
	}

	@Override
	protected void initControls() {
		// Expects the scene's first child to be a StackPane with the overlay pane at index 0 and a
		// VBox at index 1; any other layout fails with a cast or index exception.
		StackPane sp = (StackPane) rootPane.getChildren().get(0);
		fxOverlayPane = (Pane) sp.getChildren().get(0);
		VBox vbox = (VBox) sp.getChildren().get(1);

		String rootPaneFxmlId = getRootPaneFxmlId();
		String fxmlRootPane = AppFace.get().getFxml(rootPaneFxmlId);

		FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxmlRootPane);
		rp = (IRootPaneProjects) fxrc.controller;
		rp.setRootScene(this);

		// add content to main layout
		vbox.getChildren().add((Node) fxrc.root);
		VBox.setVgrow((Node) fxrc.root, Priority.ALWAYS);

		// send overlay pane behind the content
		fxOverlayPane.toBack();
	}

	public void loadFilesList(final String[] commandLineArgs) {
		// Deferred onto the FX thread; a failure while restoring is only logged, and restored
		// files are not loaded into the editor.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					JobsListRestore jlr = new JobsListRestore(getContext());
					List<File> files = jlr.getFilesList(commandLineArgs);
					createJobs(files, false);
				} catch (Exception ex) {
					getContext().log(ex);
				}
			}
		});
	}

}
