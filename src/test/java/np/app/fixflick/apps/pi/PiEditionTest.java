package np.app.fixflick.apps.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.TestApp;
import np.app.fixflick.control.SettingsTestKit;
import np.app.videoimprove.face.lqd.AppViFacelqdPi;

import org.junit.Test;
import org.op.video.ExportMedia;
import org.op.video.job.Job;

/** The Pi edition starts through its own face with its scene and imports as the main program does. */
public class PiEditionTest {

	@Test
	public void startsWithThePiSceneAndImportsAVideoAndAPhoto() throws Exception {
		System.setProperty("lqd.opt.face", AppViFacelqdPi.class.getName());
		assertTrue(TestApp.rootScene() instanceof RootScenePi);
		List<Job> jobs = SettingsTestKit.importJobs(ExportMedia.video(SettingsTestKit.dir(), "pi.mp4", "aac"),
				SettingsTestKit.photo("pi.jpg", 320, 240));
		assertEquals(jobs, TestApp.onFx(() -> new ArrayList<>(TestApp.rootScene().getAllJobs())));
	}
}
