/*
 * Drives the Ec edition's projects scene through its handlers: opening a file into the editor and
 * closing it, exporting beside the input, restoring the saved files list, and the tool bar's copy,
 * paste, undo, redo, settings and about. start() sets the Ec face property before it fetches the
 * root scene, then keeps that scene, its projects pane and a media folder in static fields that
 * every test shares. open() is also called by H5EditionTest: it creates the job as a file drop
 * does, then waits until the active editor belongs to that file and its thumbnails are read.
 * Because the pane is shared, each test finds its editor by file rather than assuming a blank
 * pane.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import np.app.fixflick.TestApp;
import np.app.fixflick.apps.ec.RootSceneEcg;
import np.app.fixflick.db.JobPersistor;
import np.app.videoimprove.face.lqd.AppViFacelqdEc;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.video.ExportMedia;
import org.op.video.job.Job;

/** Job 40 from the Ec edition's start (its face and scene): projects list, editor, export, history, tool bar. */
public class EcEditionTest {

	/**
	 * Set once in start() and shared by every test in the class, so state left by one test is
	 * still there in the next.
	 */
	private static RootSceneEcg rs;
	private static RootPaneProjects rp;
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// The face property is set before the root scene is fetched; the casts below need that
		// scene and its pane to be the Ec types.
		System.setProperty("lqd.opt.face", AppViFacelqdEc.class.getName());
		rs = (RootSceneEcg) TestApp.rootScene();
		rp = (RootPaneProjects) rs.getRp();
		dir = ExportMedia.dir("ec");
	}

	/** Imports the file as a drop or Open does; waits until its project is open and its thumbnails are read. */
	static IEditor open(RootSceneEcg scene, File f) throws Exception {
		RootPaneProjects pane = (RootPaneProjects) scene.getRp();
		TestApp.onFx(() -> {
			scene.createJobs(new ArrayList<>(Collections.singletonList(f)));
			return null;
		});
		IEditor ed = waitFor(() -> TestApp.onFx(() -> {
			IEditor e = pane.getActiveEditor();
			// An editor counts as open only when the split view is visible and its input file
			// equals f, so an editor still showing an earlier file is not taken; null means not
			// ready yet.
			return e != null && pane.fxSplit.isVisible() && new File(e.getJob().getInputFile().getFileName()).equals(f) ? e : null;
		}));
		// The editor is returned only once its thumbnails are no longer required, meaning they
		// have been read.
		waitFor(() -> !ed.getJob().getVideoThumbnails().isRequired());
		return ed;
	}

	@Test
	public void openedVideoShowsInEditorWithItsPanelsAndCloseReturnsToDropView() throws Exception {
		IEditor ed = open(rs, ExportMedia.video(dir, "open.mp4", "aac"));
		TestApp.onFx(() -> {
			// The editor's filters panel must be placed in the pane's filters box; closing the
			// project hides the split view and shows the drag-here box again.
			assertTrue(rp.fxVboxFilters.getChildren().contains(ed.getFiltersPanel().fxApContainer));
			assertFalse(rp.fxVboxDragHere.isVisible());
			assertTrue(rp.fxBtnCloseProject.isVisible());
			rp.fxHandleBtnCloseProject();
			assertTrue(rp.fxVboxDragHere.isVisible());
			assertFalse(rp.fxSplit.isVisible());
			return null;
		});
	}

	/** The export goes beside the input (an .mkv, so the written .mp4 keeps it), flipped as set, watermarked. */
	@Test
	public void exportWritesTheFilteredProjectIntoItsFolderWithTheDemoWatermark() throws Exception {
		File in = ExportMedia.video(dir, "export.mkv", "aac");
		IEditor ed = open(rs, in);
		TestApp.onFx(() -> {
			// Rotate/crop is enabled with a vertical flip, then the export starts from the pane's
			// own button.
			ed.getJob().getJobParts().getRotateCrop().setEnabled(true);
			ed.getJob().getJobParts().getRotateCrop().setFlipV(true);
			rp.fxHandleBtnExport();
			return null;
		});
		// The output is expected beside the input under the same base name, as export.mp4.
		File out = new File(dir, "export.mp4");
		waitFor(() -> dialog(ExportFinishedDialog.class));
		BufferedImage a = ExportMedia.frame(in), b = ExportMedia.frame(out);
		// If the output is flipped, its row 2 must be much closer to the input's mirrored row
		// (height - 3) than to the input's row 2: less than a third of that difference.
		assertTrue("flipped", rowDiff(b, 2, a, a.getHeight() - 3) < rowDiff(b, 2, a, 2) / 3);
		assertTrue("demo watermark", ExportMedia.middleDiff(in, out) > 5);
	}

	/** Mean channel difference of row ya of a and row yb of b. */
	private static double rowDiff(BufferedImage a, int ya, BufferedImage b, int yb) {
		// Each pixel adds its blue, green and red byte differences (shifts 0, 8, 16 of the ARGB
		// int; alpha is ignored); dividing by 3 × width gives a mean from 0 to 255. b must be at
		// least as wide as a.
		long sum = 0;
		for (int x = 0; x < a.getWidth(); x++)
			for (int s = 0; s < 24; s += 8)
				sum += Math.abs(((a.getRGB(x, ya) >> s) & 255) - ((b.getRGB(x, yb) >> s) & 255));
		return sum / (3.0 * a.getWidth());
	}

	/** The next start restores the list with the files used before first, each with its last use. */
	@Test
	public void restoredListShowsUsedFilesFirstWithTheirLastUse() throws Exception {
		Job a = open(rs, ExportMedia.video(dir, "hist-a.mp4", "aac")).getJob();
		Job b = open(rs, ExportMedia.video(dir, "hist-b.mp4", "aac")).getJob();
		List<File> saved = JobPersistor.getInstance(rs.getContext()).loadFilesList();
		// The saved list may also hold files from earlier tests; only the relative order of a and
		// b is checked, with a before b.
		assertTrue(saved.indexOf(new File(a.getInputFile().getFileName())) < saved.indexOf(new File(b.getInputFile().getFileName())));
		// a new start: an empty list, then the start path's restore
		ProjectsView pv = ((RootPaneProjects) rs.getRp()).projView;
		TestApp.onFx(() -> {
			// With saving switched off, the list is emptied and loadFilesList with no arguments
			// restores it, as a start with no files given does.
			JobPersistor.getInstance(rs.getContext()).setSaveFilesList(false);
			pv.getJobs().clear();
			rs.loadFilesList(new String[0]);
			return null;
		});
		List<Job> restored = waitFor(() -> TestApp.onFx(() -> pv.getJobs().size() == saved.size() ? new ArrayList<>(pv.getJobs()) : null));
		// The restore puts hist-b first and hist-a second, the reverse of their order in the saved
		// list.
		assertEquals(Arrays.asList("hist-b.mp4", "hist-a.mp4"), Arrays.asList(name(restored.get(0)), name(restored.get(1))));
		ListWidgetProjectsView row = waitFor(() -> TestApp.onFx(() -> (ListWidgetProjectsView) pv.getWidget(restored.get(0))));
		TestApp.onFx(() -> {
			assertNotNull(restored.get(0).getLastHistoryUseDate());
			// The row widget's last-use label shows exactly the job's last history use date
			// string.
			assertEquals(restored.get(0).getLastHistoryUseDate(), row.fxLbLastUse.getText());
			return null;
		});
	}

	private static String name(Job j) {
		return new File(j.getInputFile().getFileName()).getName();
	}

	@Test
	public void toolbarCopiesPastesUndoesAndOpensSettingsAndAbout() throws Exception {
		Job a = open(rs, ExportMedia.video(dir, "tb-a.mp4", "aac")).getJob();
		Toolbar tb = rs.getToolbar();
		TestApp.onFx(() -> {
			// Saturation 1.6 is set on job a and copied with every group ticked, so pasting into b
			// should carry it over.
			a.getJobParts().getColor().setSaturation(1.6);
			tb.fxHandleBtnCopy();
			return null;
		});
		FiltersCopy fc = waitFor(() -> dialog(FiltersCopy.class));
		TestApp.onFx(() -> {
			fc.fxHandleBtnAll();
			fc.fxHandleBtnOk();
			return null;
		});
		Job b = open(rs, ExportMedia.video(dir, "tb-b.mp4", "aac")).getJob();
		TestApp.onFx(() -> {
			tb.fxHandleBtnPaste();
			return null;
		});
		assertEquals(1.6, b.getJobParts().getColor().getSaturation(), 1e-9);
		Thread.sleep(500);
		TestApp.onFx(() -> {
			// Undo brings b's saturation back to 1.0, and redo below applies 1.6 again before the
			// settings dialog is opened.
			tb.fxHandleBtnUndo();
			return null;
		});
		assertEquals(1.0, b.getJobParts().getColor().getSaturation(), 1e-9);
		TestApp.onFx(() -> {
			tb.fxHandleBtnRedo();
			tb.fxHandleBtnSettings();
			return null;
		});
		assertEquals(1.6, b.getJobParts().getColor().getSaturation(), 1e-9);
		assertNotNull(waitFor(() -> dialog(Settings.class)));
		TestApp.onFx(() -> {
			tb.fxHandleBtnAbout();
			return null;
		});
		assertNotNull(waitFor(() -> dialog(AboutDialogPdf.class)));
	}
}
