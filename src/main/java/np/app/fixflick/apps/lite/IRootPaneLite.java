package np.app.fixflick.apps.lite;

import java.util.List;

import np.app.fixflick.control.Toolbar;

import org.op.video.job.Job;

/**
 * The root pane of a lite layout (its FXML is named by the app property fxmlroot), as
 * RootSceneLite drives it when files are dropped or opened.
 */
public interface IRootPaneLite {

	Toolbar getToolbar();

	/** Whether a file that is no video or image may be taken as the audio track. */
	boolean isHandleAudioFiles();

	boolean isHandleImage();

	boolean isHandleVideo();

	/** Whether all dropped files are taken, or only the first. */
	boolean isOpenMultiple();

	/** Takes the file as the audio track. */
	void setAudio(String filePath);

	/** Replaces the pane's jobs with these; the list may be empty (see the implementation). */
	void setJobs(List<Job> jobs);

	void setRootScene(RootSceneLite rootScene);

	void stopPlayer();
}
