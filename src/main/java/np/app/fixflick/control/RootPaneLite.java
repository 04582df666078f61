package np.app.fixflick.control;

import java.util.List;

import np.app.fixflick.RootScene;
import np.app.fixflick.apps.lite.IRootPaneLite;
import np.app.fixflick.apps.lite.RootSceneLite;

import org.op.tools.app.IContext;
import org.op.video.job.Job;

/**
 * The root pane of the Lite edition: the Ec pane, whose job is replaced by each opened video, and
 * which takes an audio file as that job's sound track.
 */
public class RootPaneLite extends RootPaneEcV2 implements IRootPaneLite {

	public RootPaneLite(IContext ctx) {
		super(ctx);
	}

	@Override
	public boolean isHandleAudioFiles() {
		return true;
	}

	@Override
	public boolean isHandleImage() {
		return isOpenPhotos();
	}

	@Override
	public boolean isHandleVideo() {
		return isOpenVideos();
	}

	@Override
	public boolean isOpenMultiple() {
		return super.isOpenMultiple();
	}

	/**
	 * The sound track of the open job; without one the file is not used.
	 */
	@Override
	public void setAudio(String filePath) {
		if (getActiveEditor() != null) {
			getActiveEditor().getJob().getOutputSettings().setMusicStream(filePath);
		}
	}

	/**
	 * An empty list (nothing taken, or an audio file taken as the sound track) keeps the open job.
	 */
	@Override
	public void setJobs(List<Job> jobs) {
		if (!jobs.isEmpty()) {
			projView.getJobs().clear();
			addJobs(jobs, true);
		}
	}

	@Override
	public void setRootScene(RootSceneLite rootScene) {
		setRootScene((RootScene) rootScene);
	}
}
