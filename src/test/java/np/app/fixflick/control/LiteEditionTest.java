/*
 * Starts the Lite edition and drives its root scene through the same path a drop or Open takes,
 * then polls the root pane until the active editor shows the dropped file. The scene, pane and
 * media folder are static and shared, so the tests run against one running program, and each test
 * opens its own job, which replaces the one before. reported() reads the names in the import error
 * dialog and closes it, so the next drop starts without an open dialog. main runs in a second JVM
 * started by LinksTest.openedInSecondJvm: it writes the freebie link's text as the first line of
 * the record file, and the recorder appends the opened address as the second.
 */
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
		// Set before the first TestApp.rootScene call; the casts on the next two lines expect a
		// Lite root scene and root pane.
		System.setProperty("lqd.opt.face", AppViFacelqdLite.class.getName());
		rs = (RootSceneLite) TestApp.rootScene();
		rp = (RootPaneLite) rs.getRp();
		// One folder holds every generated input and, for the export test, the exported silent.mp4
		// written next to its input.
		dir = ExportMedia.dir("lite");
	}

	/** Drops the files as a drop or Open does (only the first is taken). */
	private static void drop(File... files) throws Exception {
		TestApp.onFx(() -> {
			rs.createJobs(new ArrayList<>(Arrays.asList(files)));
			return null;
		});
		// Lets the FX work queued by the drop run before the caller looks for the editor or an
		// error dialog.
		TestApp.waitFx();
	}

	private static Job openJob(File f) throws Exception {
		drop(f);
		// Yields the job only when an editor is active, the split view is shown and that editor's
		// input file is f; until then it yields null, so a stale editor from the previous drop is
		// not mistaken for the new one.
		return waitFor(() -> TestApp.onFx(() -> rp.getActiveEditor() != null && rp.fxSplit.isVisible()
				&& new File(rp.getActiveEditor().getJob().getInputFile().getFileName()).equals(f) ? rp.getActiveEditor().getJob() : null));
	}

	private static List<String> reported() throws Exception {
		JobImportErrorDialog d = waitFor(() -> dialog(JobImportErrorDialog.class));
		return TestApp.onFx(() -> {
			// The items are copied before OK closes the dialog, so the returned list does not
			// depend on the dialog afterwards.
			List<String> names = new ArrayList<>(d.fxLstError.getItems());
			d.fxHandleBtnOk();
			return names;
		});
	}

	@Test
	public void openedVideoReplacesTheJobAndOtherFilesAreTakenOrReportedByName() throws Exception {
		openJob(ExportMedia.video(dir, "one.mp4", "aac"));
		Job two = openJob(ExportMedia.video(dir, "two.mp4", "aac"));
		// After a second video is opened the project holds only that job: the first one was
		// replaced, not added to.
		assertEquals(Arrays.asList(two), TestApp.onFx(() -> new ArrayList<>(rp.projView.getJobs())));

		File photo = ExportMedia.photo(dir, "photo.jpg");
		drop(photo);
		// A photo is not taken as a job here; it is reported by its absolute path, and the job
		// list stays as it was (checked after the text file too).
		assertEquals(Arrays.asList(photo.getAbsolutePath()), reported());
		File text = new File(dir, "notes.txt");
		Files.writeString(text.toPath(), "no media");
		drop(text);
		assertEquals(Arrays.asList(text.getAbsolutePath()), reported());
		assertEquals(Arrays.asList(two), TestApp.onFx(() -> new ArrayList<>(rp.projView.getJobs())));

		File gif = new File(dir, "anim.gif");
		// ffmpeg writes a one second, 80x60, 10 fps test pattern as an animated GIF, which is
		// opened and replaces the video job.
		ExportMedia.run(ExportMedia.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=80x60:rate=10", gif.getPath());
		Job anim = openJob(gif);
		assertEquals(Arrays.asList(anim), TestApp.onFx(() -> new ArrayList<>(rp.projView.getJobs())));
	}

	@Test
	public void droppedAudioFileIsTheSoundTrackOfTheExport() throws Exception {
		File in = new File(dir, "silent.mkv");
		// A one second 160x120 H.264 clip with no audio stream, so any audio in the export can
		// only come from the dropped file.
		ExportMedia.run(ExportMedia.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=25", "-c:v",
				"libx264", "-pix_fmt", "yuv420p", in.getPath());
		Job job = openJob(in);
		// The audio is dropped only once the thumbnails are done, so the drop reaches a fully
		// loaded job.
		waitFor(() -> !job.getVideoThumbnails().isRequired());
		File tone = new File(dir, "tone.mp3");
		ExportMedia.run(ExportMedia.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", tone.getPath());
		drop(tone);
		// An audio file dropped onto an open job becomes its music stream, stored as an absolute
		// path, instead of a new job.
		assertEquals(tone.getAbsolutePath(), job.getOutputSettings().getMusicStream());
		TestApp.onFx(() -> {
			rp.fxHandleBtnExport();
			return null;
		});
		waitFor(() -> dialog(ExportFinishedDialog.class));
		// ffmpeg -i prints the stream list of the export (silent.mkv exported as silent.mp4 in the
		// same folder); an "Audio:" entry shows the tone was muxed in.
		assertTrue(ExportMedia.run(ExportMedia.FFMPEG, "-i", new File(dir, "silent.mp4").getPath()).contains("Audio:"));
	}

	/** The second JVM: the Lite edition, whose freebie link's text is recorded and the link clicked; stops once the recorder got it. */
	public static void main(String[] args) throws Exception {
		File log = new File(args[0]);
		System.setProperty("lqd.opt.face", AppViFacelqdLite.class.getName());
		ToolbarFreebieAd tb = (ToolbarFreebieAd) TestApp.rootScene().getToolbar();
		TestApp.onFx(() -> {
			// Overwrites the record file, so the link's text is always line one and the recorder's
			// entry is line two.
			Files.writeString(log.toPath(), tb.fxHypFreebieLink.getText() + "\n");
			tb.fxHypFreebieLink.fire();
			return null;
		});
		try {
			waitFor(() -> Files.readAllLines(log.toPath()).size() >= 2);
		} finally {
			// halt ends the second JVM at once, without shutdown hooks, whether the wait succeeded
			// or threw.
			Runtime.getRuntime().halt(0);
		}
	}

	/** The link shows the configured name and its address is handed to the OS (the recorder of LinksTest). */
	@Test
	public void freebieLinkShowsItsNameAndIsHandedToTheOs() throws Exception {
		List<String> opened = LinksTest.openedInSecondJvm(LiteEditionTest.class);
		// the link's text, then what the recorder was asked to open
		assertEquals(2, opened.size());
		// Line one is the link text that main wrote, which must equal the configured freebie name.
		assertEquals(TestApp.app().getPropertyString("freebiename"), opened.get(0));
		assertTrue(opened.get(1), opened.get(1).startsWith(TestApp.app().getPropertyString("freebielink") + " "));
	}
}
