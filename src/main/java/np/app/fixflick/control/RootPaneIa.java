package np.app.fixflick.control;

import java.util.Arrays;

import javafx.fxml.FXML;

import org.op.tools.app.IContext;
import org.op.video.job.FileCollectionJob;
import org.op.video.job.Job;

/**
 * The root pane of the folder edition: photos and image collections, opened in the icon editor.
 */
public class RootPaneIa extends RootPaneEcV2 {

	public RootPaneIa(IContext ctx) {
		super(ctx);
	}

	/**
	 * A collection exports each of its images, into the folder of the first one.
	 */
	@FXML
	@Override
	public void fxHandleBtnExport() {
		if (getActiveEditor() != null) {
			Job job = getActiveEditor().getJob();
			export(job instanceof FileCollectionJob ? ((FileCollectionJob) job).getJobs() : Arrays.asList(job),
					new ExportPaneJobProcessor(getContext()));
		}
	}

	@Override
	protected boolean isOpenPhotos() {
		return true;
	}

	@Override
	protected boolean isOpenVideos() {
		return false;
	}
}
