package np.app.fixflick.control;

import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;

import org.op.tools.app.IContext;
import org.op.video.job.Job;

/**
 * The root pane of the projects edition Ec: one video at a time, exported into its own folder.
 */
public class RootPaneEcV2 extends RootPaneProjects {

	public RootPaneEcV2(IContext ctx) {
		super(ctx);
	}

	/**
	 * Exports the open project as the main program's export pane does, into the folder that
	 * getOutFolder gives when the export starts.
	 */
	@FXML
	@Override
	public void fxHandleBtnExport() {
		if (getActiveEditor() != null) {
			export(Arrays.asList(getActiveEditor().getJob()), new ExportPaneJobProcessor(getContext()));
		}
	}

	/**
	 * The jobs go into the folder that getOutFolder gives for the first of them.
	 */
	protected void export(final List<Job> jobList, ExportPaneJobProcessor processor) {
		ObservableList<Job> jobs = FXCollections.observableArrayList(jobList);
		processor.processJobs(jobs, jobs, false, null, rootScene, new ExportPaneJobProcessor.IFolderGetter() {
			@Override
			public String getOutFolder() {
				return RootPaneEcV2.this.getOutFolder(jobs.get(0));
			}
		});
	}

	@Override
	protected String getSettingsFxmlId() {
		return "Settings";
	}

	@Override
	protected boolean isOpenPhotos() {
		return false;
	}

	@Override
	protected boolean isOpenVideos() {
		return true;
	}
}
