package np.app.videoimprove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;

import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.RootScene;
import np.app.fixflick.TestApp;
import np.app.fixflick.db.JobPersistor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

/**
 * Jobs 2, 3 and 5: files reach the job list through RootScene.createJobs (drop, Open and the
 * overlay all call it), from the command line and from the stored list, on media made here.
 */
public class ImportJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static RootScene rs;

	@BeforeClass
	public static void start() throws Exception {
		rs = TestApp.rootScene();
	}

	/** Takes this class's jobs out of the shared list, as their files go with the temp folder. */
	@AfterClass
	public static void removeJobs() throws Exception {
		String dir = tmp.getRoot().getAbsolutePath();
		TestApp.onFx(() -> rs.getAllJobs().removeIf(j -> j.getInputFile().getFileName().startsWith(dir)));
	}

	/** Makes a file with ffmpeg from lavfi sources; args go between the inputs and the output. */
	private static File media(String name, String src, String... args) throws Exception {
		File f = new File(tmp.getRoot(), name);
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", src));
		cmd.addAll(Arrays.asList(args));
		cmd.add(f.getAbsolutePath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return f;
	}

	private static File photo(String name) throws Exception {
		return media(name, "testsrc=size=320x240", "-frames:v", "1");
	}

	private static File gif(String name) throws Exception {
		return media(name, "testsrc=duration=1:size=160x120:rate=10");
	}

	/** Polls c on the FX thread until it gives a non-null result (60 s at most). */
	private static <T> T waitFor(String what, Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		for (T t; ; Thread.sleep(200)) {
			if ((t = TestApp.onFx(c)) != null) return t;
			assertTrue(what, System.currentTimeMillis() < end);
		}
	}

	/** Waits until a job of each file is in the list and returns them in the files' order. */
	private static List<Job> waitForJobs(File... files) throws Exception {
		return waitFor("jobs not in the list: " + Arrays.toString(files), () -> {
			List<Job> l = new ArrayList<>();
			for (File f : files) {
				rs.getAllJobs().stream().filter(j -> j.getInputFile().getFileName().equals(f.getAbsolutePath())).forEach(l::add);
			}
			return l.size() == files.length ? l : null;
		});
	}

	private static void importFiles(File... files) throws Exception {
		TestApp.onFx(() -> {
			rs.createJobs(List.of(files));
			return null;
		});
	}

	private static void assertSize(Job j, int w, int h) {
		assertEquals(w, j.getOriginalSize().width, 0);
		assertEquals(h, j.getOriginalSize().height, 0);
	}

	@Test
	public void importsVideoPhotoAndGifThroughItsProxy() throws Exception {
		File video = media("clip.mp4", "testsrc=duration=2:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=2",
				"-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
		File jpg = photo("photo.jpg");
		File gif = gif("anim.gif");
		importFiles(video, jpg, gif);
		List<Job> jobs = waitForJobs(video, jpg, gif);

		Job v = jobs.get(0);
		assertFalse(v.getInputFile().isImage());
		assertSize(v, 320, 240);
		assertEquals(25, v.getFps(), 0.01);
		assertEquals(2000, v.getVideoInfo().getDuration(), 100);
		assertTrue(v.getVideoInfo().getAudio() != null);

		Job p = jobs.get(1);
		assertTrue(p.getInputFile().isImage());
		assertSize(p, 320, 240);

		// a GIF is read through an MJPEG .mov proxy made by ffmpeg
		Job g = jobs.get(2);
		assertFalse(g.getInputFile().isImage());
		assertSize(g, 160, 120);
		String proxy = g.getInputFile().getReadFileName();
		assertTrue(proxy, proxy.endsWith(".mov") && new File(proxy).length() > 0);
		assertTrue(g.getVideoInfo().getVideo().getDecoder(), g.getVideoInfo().getVideo().getDecoder().startsWith("mjpeg"));
		assertEquals(1000, g.getVideoInfo().getDuration(), 100);
	}

	@Test
	public void fileThatIsNoMediaIsRefusedAndReported() throws Exception {
		File bad = tmp.newFile("notmedia.mp4");
		Files.writeString(bad.toPath(), "no media here");
		File png = photo("beside.png");
		importFiles(bad, png);
		assertTrue(waitForJobs(png).get(0).getInputFile().isImage());
		assertFalse(TestApp.onFx(() -> rs.getAllJobs().stream().anyMatch(j -> j.getInputFile().getFileName().equals(bad.getAbsolutePath()))));

		// JobImportErrorDialog lists the refused file; OK closes it
		ListView<?> lv = waitFor("no import error dialog", () -> (ListView<?>) rs.getRoot().lookupAll(".list-view").stream()
				.filter(n -> ((ListView<?>) n).getItems().contains(bad.getAbsolutePath())).findFirst().orElse(null));
		assertEquals(1, lv.getItems().size());
		TestApp.onFx(() -> {
			for (Node b : lv.getParent().lookupAll(".button")) {
				if (JavaApplication.getLabel("ok").equals(((Button) b).getText())) ((Button) b).fire();
			}
			return null;
		});
		TestApp.waitFx();
		assertTrue(TestApp.onFx(() -> lv.getScene() == null));
	}

	@Test
	public void opensFilesNamedOnTheCommandLine() throws Exception {
		File jpg = photo("cmdline.jpg");
		File gif = gif("cmdline.gif");
		String stored = String.valueOf(JobPersistor.getInstance(TestApp.app().getContext()).loadFilesList());
		// missing files and folders are passed over
		FxAppLaunch.launchArgs = new String[] { jpg.getAbsolutePath(), tmp.getRoot().getAbsolutePath(), new File(tmp.getRoot(), "missing.mp4").getAbsolutePath(), gif.getAbsolutePath() };
		try {
			LqdViAppLaunch l = TestApp.get();
			TestApp.onFx(() -> {
				l.initialLoadFilesList();
				return null;
			});
		} finally {
			FxAppLaunch.launchArgs = new String[0];
		}
		List<Job> jobs = waitForJobs(jpg, gif);
		assertTrue(jobs.get(0).getInputFile().isImage());
		assertFalse(jobs.get(1).getInputFile().isImage());
		// files from the command line are shown instead of the stored list and don't replace it
		assertEquals(stored, String.valueOf(JobPersistor.getInstance(TestApp.app().getContext()).loadFilesList()));
	}

	@Test
	public void restoresTheLastFileList() throws Exception {
		File jpg = photo("kept's.jpg");
		File gif = gif("kept.gif");
		JobPersistor jp = JobPersistor.getInstance(TestApp.app().getContext());
		// as JobsListRestore sets it at a start without files on the command line
		jp.setSaveFilesList(true);
		importFiles(jpg, gif);
		Job edited = waitForJobs(jpg, gif).get(0);
		// a setting of the photo (its name holds an apostrophe) is saved in the background
		TestApp.onFx(() -> {
			edited.getJobParts().getRotateCrop().setFlipH(true);
			return null;
		});
		Thread.sleep(1500);
		List<String> saved = jp.loadFilesList().stream().map(File::getAbsolutePath).collect(Collectors.toList());
		assertTrue(saved.toString(), saved.contains(jpg.getAbsolutePath()) && saved.contains(gif.getAbsolutePath()));

		// the next start: an empty window restores the stored list, as new jobs
		JobFactory.getInstance(TestApp.app().getContext()).useCache = false;
		TestApp.onFx(() -> {
			jp.setSaveFilesList(false);
			rs.getAllJobs().clear();
			rs.loadFilesList(new String[0]);
			return null;
		});
		List<Job> jobs = waitForJobs(jpg, gif);
		JobFactory.getInstance(TestApp.app().getContext()).useCache = true;
		assertTrue(jobs.get(0) != edited);
		assertTrue(jobs.get(0).getInputFile().isImage());
		assertTrue("saved setting read back", jobs.get(0).getJobParts().getRotateCrop().isFlipH());
		assertSize(jobs.get(1), 160, 120);
	}
}
