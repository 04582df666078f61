/*
 * Drives the video editor's cut-section controls by calling their handler methods on the FX
 * thread, then checks the job's sections, its output settings and the jobs or files the export
 * makes from them. Each test makes a fresh 50-frame clip in a temporary folder, imports it and
 * opens its editor through EditorFixture. row() finds the controller behind a section's list cell,
 * showFrame() moves the player and waits until that frame has settled, and run() wraps void
 * actions for TestApp.onFx. The export test runs the export pane's processor and measures the
 * written files with ffprobe, so ffmpeg and ffprobe must be on the path.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.EditorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobTools;

/**
 * Jobs 15 and 16: the editor's cut sections (add, start/end from the player, enable, delete,
 * export individually or merged) and a section's own filters (copy, paste, reset in the section's
 * filters panel).
 */
public class CutSectionsTest {

	/**
	 * JUnit makes a new root folder for each test and deletes it afterwards, so clips and export
	 * folders never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The row controller of the list cell showing cs. */
	private static VideoEditorCutSection row(VideoEditor ve, CutSection cs) throws Exception {
		// The ListView creates its cells only when it lays itself out, so a section that was just
		// added may have no cell yet; waiting first keeps the lookup below from missing it.
		waitFor("row", () -> ve.fxListCutSections.lookupAll(".list-cell").stream()
				.anyMatch(n -> ((ListCell<?>) n).getItem() == cs));
		return TestApp.onFx(() -> {
			for (Node n : ve.fxListCutSections.lookupAll(".list-cell")) {
				// Identity (==) ties the cell to this exact CutSection object, not to one that is
				// merely equal.
				if (((ListCell<?>) n).getItem() == cs) {
					// The row controller is read by reflection from the cell class's field named
					// vecp; if that field is renamed, this throws NoSuchFieldException.
					Field f = n.getClass().getDeclaredField("vecp");
					f.setAccessible(true);
					return (VideoEditorCutSection) f.get(n);
				}
			}
			// Reached only if the matching cell vanished between the wait above and this lookup.
			return null;
		});
	}

	private static void showFrame(VideoPlayerV p, int frame) throws Exception {
		TestApp.onFx(() -> {
			// The player is moved on the FX thread; waitShown then polls until the show index has
			// stayed at frame + 1 with an image for over 800 ms, so the start and end handlers
			// read a settled frame.
			p.goToFrame(frame, true);
			return null;
		});
		EditorFixture.waitShown(p, frame);
	}

	/**
	 * Unlike Runnable, run() may throw checked exceptions, so lambdas and handler references that
	 * throw can be passed to run().
	 */
	private interface FxAction {
		void run() throws Exception;
	}

	/**
	 * TestApp.onFx takes a callback that returns a value, so the action is wrapped and null is
	 * returned.
	 */
	private static void run(FxAction r) throws Exception {
		TestApp.onFx(() -> {
			r.run();
			return null;
		});
	}

	@Test
	public void sectionsFollowTheHandlersAndReachTheExportJobs() throws Exception {
		Job j = EditorFixture.importJob(EditorFixture.clip(tmp.getRoot(), "sections.mp4"));
		VideoEditor ve = (VideoEditor) EditorFixture.openEditor(j);
		VideoPlayerV p = ve.player;
		CutSection first = j.getCutSections().get(0);
		// A freshly imported job has one section, and the merged/individual choice stays disabled
		// while there is only one.
		assertEquals(1, ve.getCutSections().size());
		assertTrue(ve.fxRbSectMerged.isDisabled());

		run(ve::fxHandleBtnAddSection);
		assertEquals(2, j.getCutSections().size());
		assertFalse(ve.fxRbSectMerged.isDisabled());
		CutSection second = j.getCutSections().get(1);

		// start and end are taken from the frame the player shows
		VideoEditorCutSection r2 = row(ve, second);
		// With frame 10 shown the start handler copies 10, and with frame 30 shown the end handler
		// copies 30, into the second section.
		showFrame(p, 10);
		run(r2::fxHandleBtnStart);
		showFrame(p, 30);
		run(r2::fxHandleBtnEnd);
		assertEquals(10, second.getStartFrame());
		assertEquals(30, second.getEndFrame());

		// switching the first section off
		VideoEditorCutSection r1 = row(ve, first);
		// The checkbox is set before its handler is called, because calling the handler directly
		// does not change the control's state.
		run(() -> {
			r1.fxChkEnabled.setSelected(false);
			r1.fxHandleChkEnabled();
		});
		assertFalse(first.isEnabled());

		// merged: one export job with both sections; individually: a job per enabled section
		run(() -> {
			ve.fxRbSectMerged.setSelected(true);
			ve.fxHandleToggleSectionExport();
		});
		// In merged mode getJobsMap maps the job to a list holding only itself, which means one
		// export job covering both sections.
		assertFalse(j.getOutputSettings().isExportSectionsIndividually());
		Map<Job, List<Job>> map = new JobTools(j.getContext()).getJobsMap(List.of(j));
		assertEquals(List.of(j), map.get(j));
		// only the enabled section counts
		assertEquals(second.getDurationMs(false), j.getCutSections().getDurationMs(false, 0));
		run(() -> {
			ve.fxRbSectIndividual.setSelected(true);
			ve.fxHandleToggleSectionExport();
		});
		assertTrue(j.getOutputSettings().isExportSectionsIndividually());
		// In individual mode the job is split into one part per enabled section, so only one part
		// exists and its section list is exactly [second].
		List<Job> parts = new JobTools(j.getContext()).getJobsMap(List.of(j)).get(j);
		assertEquals(1, parts.size());
		assertEquals(List.of(second), parts.get(0).getCutSections().getList());

		// deleting: the second goes, the last one left is reset to the whole clip
		run(r2::fxHandleBtnDel);
		assertEquals(List.of(first), j.getCutSections().getList());
		assertTrue(ve.fxRbSectMerged.isDisabled());
		// The start is moved to 5 so that the reset done by the last delete can be seen.
		run(() -> first.setStartFrame(5));
		// Deleting the only remaining section keeps it but resets it to the whole 50-frame clip:
		// start 0, end 50.
		run(r1::fxHandleBtnDel);
		assertEquals(List.of(first), j.getCutSections().getList());
		assertEquals(0, first.getStartFrame());
		assertEquals(50, first.getEndFrame());
	}

	@Test
	public void sectionFiltersCopyPasteAndReset() throws Exception {
		Job j = EditorFixture.importJob(EditorFixture.clip(tmp.getRoot(), "secfilters.mp4"));
		VideoEditor ve = (VideoEditor) EditorFixture.openEditor(j);
		CutSection cs = j.getCutSections().get(0);
		VideoEditorCutSection r = row(ve, cs);

		// "own fixes" opens the section's filters panel
		run(() -> {
			r.fxTbCustomFilters.setSelected(true);
			r.fxHandleTbCustomFilters();
		});
		// Switching on the section's own filters sets its merge flag and opens the section's
		// filters panel as a pseudo-modal dialog.
		assertTrue(cs.isMergeOwnJobPartsWithJob());
		FiltersPanelPopup popup = EditorFixture.dialog(FiltersPanelPopup.class);
		assertNotNull("section filters panel", popup);
		// Copy, paste and reset are the first three children of the HBox with id fxHbCopyPaste, so
		// their order in that box decides which button is which.
		HBox copyPaste = TestApp.onFx(() -> (HBox) popup.fxContainer.lookup("#fxHbCopyPaste"));
		Button copy = (Button) copyPaste.getChildren().get(0), paste = (Button) copyPaste.getChildren().get(1),
				reset = (Button) copyPaste.getChildren().get(2);

		// the section mirrors its frames; the job does not
		cs.getJobParts().getRotateCrop().setEnabled(true);
		// The flip set in the section's own parts shows up in its merged parts, while the job's
		// own rotate/crop stays unflipped.
		cs.getJobParts().getRotateCrop().setFlipH(true);
		assertTrue(cs.getMergedJobParts().getRotateCrop().isFlipH());
		assertFalse(j.getJobParts().getRotateCrop().isFlipH());

		// copy the rotate/crop settings through the copy dialog
		run(copy::fire);
		// Copy opens the FiltersCopy dialog; None clears every group and ticking rotate/crop alone
		// copies only that group.
		FiltersCopy fc = EditorFixture.dialog(FiltersCopy.class);
		run(() -> {
			fc.fxHandleBtnNone();
			fc.fxChkRotCrop.setSelected(true);
			fc.fxHandleBtnOk();
		});

		// Reset clears the section's flip, and paste brings it back from the copied rotate/crop
		// settings without touching the job's parts.
		run(reset::fire);
		assertFalse(cs.getJobParts().getRotateCrop().isFlipH());
		run(paste::fire);
		assertTrue(cs.getJobParts().getRotateCrop().isFlipH());
		assertFalse(j.getJobParts().getRotateCrop().isFlipH());
	}

	/** Exports as the export pane's Start button does and closes the finished dialog. */
	private static void export(Job j, File out) throws Exception {
		// The same list is passed as both job arguments, and the output folder is supplied by a
		// lambda that returns out's absolute path.
		TestApp.onFx(() -> {
			ObservableList<Job> jobs = FXCollections.observableArrayList(j);
			new ExportPaneJobProcessor(j.getContext()).processJobs(jobs, jobs, false, null, TestApp.rootScene(), () -> out.getAbsolutePath());
			return null;
		});
		// The export runs in the background and the finished dialog marks its end; closing it
		// keeps a second export in the same test from finding this dialog still open.
		waitFor("export", () -> EditorFixture.dialog(ExportFinishedDialog.class) != null);
		run(() -> EditorFixture.dialog(ExportFinishedDialog.class).fxHandleBtnOk());
	}

	private static double seconds(File f) throws Exception {
		// ffprobe prints only the container's duration in seconds (csv=p=0 drops the key name),
		// and the output is trimmed before it is parsed.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getAbsolutePath()).start();
		return Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
	}

	@Test
	public void sectionsAreExportedIndividuallyOrMerged() throws Exception {
		Job j = EditorFixture.importJob(EditorFixture.clip(tmp.getRoot(), "export.mp4"));
		// Section a keeps its start at 0 and ends at frame 25, and b covers frames 30 to 40, so
		// the two sections do not overlap.
		CutSection a = j.getCutSections().get(0), b = new CutSection(j);
		a.setEndFrame(25);
		b.setStartFrame(30);
		b.setEndFrame(40);
		j.getCutSections().add(b);

		j.getOutputSettings().setCutSectionsExportIndividually(true);
		File out1 = tmp.newFolder("individually");
		export(j, out1);
		File[] files = out1.listFiles();
		// listFiles returns files in no set order; sorting by name is relied on to put a's file
		// before b's.
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertEquals(a.getDurationMs(false) / 1000.0, seconds(files[0]), 0.1);
		assertEquals(b.getDurationMs(false) / 1000.0, seconds(files[1]), 0.1);

		j.getOutputSettings().setCutSectionsExportIndividually(false);
		File out2 = tmp.newFolder("merged");
		export(j, out2);
		assertEquals(1, out2.listFiles().length);
		// The merged export writes one file whose length, within 0.1 s, is the total duration of
		// the enabled sections.
		assertEquals(j.getCutSections().getDurationMs(false, 0) / 1000.0, seconds(out2.listFiles()[0]), 0.1);
	}
}
