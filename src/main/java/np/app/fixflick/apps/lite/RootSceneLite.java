/*
 * Scene variant whose root pane FXML is named by the app's fxmlroot property; initControls embeds
 * that pane and sets rp, which createJobs needs. createJobs builds a job per dropped file through
 * the job factory and keeps it only if rp accepts that media kind. A file that cannot become a job
 * may still be set as rp's audio. Rejected names are gathered for one error dialog, and finally
 * rp's job list is replaced.
 */
package np.app.fixflick.apps.lite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.ImportFfMpegCheck;
import np.app.fixflick.control.JobImportErrorDialog;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;

public class RootSceneLite extends RootScene {

	IRootPaneLite rp;

	public RootSceneLite(IContext ctx, Parent parent) {
		super(ctx, parent);
	}

	public void createJobs(List<File> draggedFiles) {
		if (draggedFiles.size() > 0) {
			rp.stopPlayer();
			
			List<Job> jobs = new ArrayList<Job>();
			List<String> errorJobs = new ArrayList<>();
			
			for (File f : draggedFiles) {
				
				// Runs on every pass while rp handles video, each time checking the whole dropped
				// list.
				if (rp.isHandleVideo()) {
					ImportFfMpegCheck ffcheck = new ImportFfMpegCheck(getContext(), getStage());
					ffcheck.checkFfMpeg(draggedFiles);
				}

				String fPath = f.getAbsolutePath();
				try {
					Job job = JobFactory.getInstance(getContext()).getJob(fPath, JobPersistor.getInstance(getContext()));
					// A non-image counts as video and is kept when rp handles video; an image is
					// kept when rp handles images; otherwise its name is reported.
					if ((!job.getInputFile().isImage() && rp.isHandleVideo() ) || (job.getInputFile().isImage() && rp.isHandleImage())) {
						jobs.add(job);
					}
					else {
						errorJobs.add(job.getInputFile().getFileName());
					}
				} catch (JobCreateException e) {
					// The file becomes rp's audio only if audio is enabled and analysis reports a
					// positive duration; either way the exception is logged.
					if (rp.isHandleAudioFiles() && 0L<(new MediaFileAnalysis()).getDuration(getContext(), fPath)) {
						rp.setAudio(fPath);
					}
					else {
						errorJobs.add(fPath);
					}
					getContext().log(e);
				}
				// do only first if not multiple
				if (!rp.isOpenMultiple()) {
					break;
				}
			}
			JobImportErrorDialog.showIfNeeded(errorJobs, getContext());
			// Called even when every file was rejected, in which case rp gets an empty list.
			rp.setJobs(jobs);
		}
	}

	public IRootPaneLite getRp() {
		return rp;
	}

	public Toolbar getToolbar() {
		return rp.getToolbar();
	}

	@Override
	protected void initControls() {
		// Needs the same layout as the other scenes: a StackPane holding the overlay pane at index
		// 0 and a VBox at index 1.
		StackPane sp = (StackPane) rootPane.getChildren().get(0);
		fxOverlayPane = (Pane) sp.getChildren().get(0);
		VBox vbox = (VBox) sp.getChildren().get(1);

		// The property holds an FXML id, which AppFace resolves to the FXML itself.
		String fxmlRoot = ((FxApp) getContext().getApp()).getPropertyString("fxmlroot");
		fxmlRoot = AppFace.get().getFxml(fxmlRoot);

		FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxmlRoot);
		rp = (IRootPaneLite) fxrc.controller;
		rp.setRootScene(this);

		// add content to main layout
		vbox.getChildren().add((Node) fxrc.root);
		VBox.setVgrow((Node) fxrc.root, Priority.ALWAYS);

		// send overlay pane behind the content
		fxOverlayPane.toBack();
	}

}
