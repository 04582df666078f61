package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import np.app.fixflick.TestApp;
import np.app.fixflick.apps.lite.RootSceneLite;
import np.app.videoimprove.face.lqd.AppViFacelqdLite;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.video.ExportMedia;
import org.op.video.job.Job;

/** Jobs 43 and 44 from the Lite edition's start: single-file import, the sound track, the freebie link. */
public class LiteEditionTest {

	private static RootSceneLite rs;
	private static RootPaneLite rp;
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("lqd.opt.face", AppViFacelqdLite.class.getName());
		rs = (RootSceneLite) TestApp.rootScene();
		rp = (RootPaneLite) rs.getRp();
		dir = ExportMedia.dir("lite");
	}

	/** Drops the files as a drop or Open does (only the first is taken). */
	private static void drop(File... files) throws Exception {
		TestApp.onFx(() -> {
			rs.createJobs(new ArrayList<>(Arrays.asList(files)));
			return null;
		});
		TestApp.waitFx();
	}

	private static Job openJob(File f) throws Exception {
		drop(f);
		return waitFor(() -> TestApp.onFx(() -> rp.getActiveEditor() != null && rp.fxSplit.isVisible()
				&& new File(rp.getActiveEditor().getJob().getInputFile().getFileName()).equals(f) ? rp.getActiveEditor().getJob() : null));
	}

	private static List<String> reported() throws Exception {
		JobImportErrorDialog d = waitFor(() -> dialog(JobImportErrorDialog.class));
		return TestApp.onFx(() -> {
			List<String> names = new ArrayList<>(d.fxLstError.getItems());
			d.fxHandleBtnOk();
			return names;
		});
	}

	@Test
	public void openedVideoReplacesTheJobAndOtherFilesAreTakenOrReportedByName() throws Exception {
		openJob(ExportMedia.video(dir, "one.mp4", "aac"));
		Job two = openJob(ExportMedia.video(dir, "two.mp4", "aac"));
		assertEquals(Arrays.asList(two), TestApp.onFx(() -> new ArrayList<>(rp.projView.getJobs())));

		File photo = ExportMedia.photo(dir, "photo.jpg");
		drop(photo);
		assertEquals(Arrays.asList(photo.getAbsolutePath()), reported());
		File text = new File(dir, "notes.txt");
		Files.writeString(text.toPath(), "no media");
		drop(text);
		assertEquals(Arrays.asList(text.getAbsolutePath()), reported());
		assertEquals(Arrays.asList(two), TestApp.onFx(() -> new ArrayList<>(rp.projView.getJobs())));

		File gif = new File(dir, "anim.gif");
		ExportMedia.run(ExportMedia.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=80x60:rate=10", gif.getPath());
		Job anim = openJob(gif);
		assertEquals(Arrays.asList(anim), TestApp.onFx(() -> new ArrayList<>(rp.projView.getJobs())));
	}

	@Test
	public void droppedAudioFileIsTheSoundTrackOfTheExport() throws Exception {
		File in = new File(dir, "silent.mkv");
		ExportMedia.run(ExportMedia.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=25", "-c:v",
				"libx264", "-pix_fmt", "yuv420p", in.getPath());
		Job job = openJob(in);
		waitFor(() -> !job.getVideoThumbnails().isRequired());
		File tone = new File(dir, "tone.mp3");
		ExportMedia.run(ExportMedia.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", tone.getPath());
		drop(tone);
		assertEquals(tone.getAbsolutePath(), job.getOutputSettings().getMusicStream());
		TestApp.onFx(() -> {
			rp.fxHandleBtnExport();
			return null;
		});
		waitFor(() -> dialog(ExportFinishedDialog.class));
		assertTrue(ExportMedia.run(ExportMedia.FFMPEG, "-i", new File(dir, "silent.mp4").getPath()).contains("Audio:"));
	}

	/** The second JVM: the Lite edition, whose freebie link is clicked; stops once the recorder got it. */
	public static void main(String[] args) throws Exception {
		File log = new File(args[0]);
		System.setProperty("lqd.opt.face", AppViFacelqdLite.class.getName());
		ToolbarFreebieAd tb = (ToolbarFreebieAd) TestApp.rootScene().getToolbar();
		TestApp.onFx(() -> {
			Files.writeString(new File(log.getParent(), "name.txt").toPath(), tb.fxHypFreebieLink.getText());
			tb.fxHypFreebieLink.fire();
			return null;
		});
		try {
			waitFor(() -> log.exists() && Files.readAllLines(log.toPath()).size() >= 1);
		} finally {
			Runtime.getRuntime().halt(0);
		}
	}

	/** The link shows the configured name and its address is handed to the OS (a recorder here, as in LinksTest). */
	@Test
	public void freebieLinkShowsItsNameAndIsHandedToTheOs() throws Exception {
		File d = Files.createTempDirectory("freebie").toFile();
		File log = new File(d, "opened.txt");
		File rec = new File(d, "bin/xdg-open");
		LinksTest.write(rec, "#!/bin/sh\necho \"$1\" >> '" + log + "'\n");
		rec.setExecutable(true);
		String types = "x-scheme-handler/http;x-scheme-handler/https;";
		LinksTest.write(new File(d, "data/applications/recorder.desktop"),
				"[Desktop Entry]\nType=Application\nName=Recorder\nExec=" + rec + " %u\nMimeType=" + types + "\n");
		LinksTest.write(new File(d, "config/mimeapps.list"), "[Default Applications]\n" + types.replace(";", "=recorder.desktop\n"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Duser.home=" + d, "-cp",
				System.getProperty("java.class.path"), LiteEditionTest.class.getName(), log.getAbsolutePath());
		pb.environment().put("PATH", rec.getParent() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("XDG_DATA_HOME", new File(d, "data").getPath());
		pb.environment().put("XDG_CONFIG_HOME", new File(d, "config").getPath());
		pb.redirectErrorStream(true).redirectOutput(new File(d, "child.log"));
		assertTrue("second JVM ends", pb.start().waitFor(120, TimeUnit.SECONDS));
		assertEquals(TestApp.app().getPropertyString("freebiename"), Files.readString(new File(d, "name.txt").toPath()));
		assertEquals(Arrays.asList(TestApp.app().getPropertyString("freebielink")), Files.readAllLines(log.toPath()));
	}
}
