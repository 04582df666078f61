/*
 * Calls ExportPaneJobProcessor the way the export pane does: a plain export of a video and two
 * photos, a merge of two jobs through the MergedOutput dialog, the finished dialog's folder link,
 * and refusing an output path that is a file. Jobs are built with JobFactory without being added
 * to any list, and the output folder is given by a lambda. Completion is detected by polling the
 * dialog manager's private openDialogs list for a dialog of the wanted type. Outputs are checked
 * with ExportMedia.info for format, codec, size and duration, and with middleDiff against the
 * input for a painted watermark.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import np.app.fixflick.RootScene;
import np.app.fixflick.TestApp;

import org.junit.Test;
import org.op.tools.app.IContext;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.PseudoModalDialogManager;
import org.op.tools.ui.SystemBrowser;
import org.op.video.ExportMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.codec.OutputCodec;
import org.op.video.processor.ffmpeg.meta.VideoInfo;

/**
 * Jobs 20, 22 and 25 from the class the export pane's Start and Merge buttons call: the progress
 * dialog runs JobProcessor, the finished dialog links the output folder. The copy is unlicensed.
 */
public class ExportPaneJobsTest {

	/**
	 * ctx and rs are set by jobs(), so each test must call jobs() before it calls export() or
	 * waitFor().
	 */
	private IContext ctx;
	private RootScene rs;

	private ObservableList<Job> jobs(File... files) throws Exception {
		ctx = TestApp.app().getContext();
		rs = TestApp.rootScene();
		ObservableList<Job> l = FXCollections.observableArrayList();
		for (File f : files)
			l.add(JobFactory.getInstance(ctx).getJob(f.getAbsolutePath()));
		return l;
	}

	/** Starts an export as the Start button does and returns the finished dialog. */
	private ExportFinishedDialog export(ObservableList<Job> jobs, File out) throws Exception {
		TestApp.onFx(() -> {
			new ExportPaneJobProcessor(ctx).processJobs(jobs, jobs, false, null, rs, () -> out.getAbsolutePath());
			return null;
		});
		return waitFor(ExportFinishedDialog.class);
	}

	@SuppressWarnings("unchecked")
	private <T> T waitFor(Class<T> c) throws Exception {
		// openDialogs is private in PseudoModalDialogManager and is read by reflection; renaming
		// it breaks this helper.
		Field f = PseudoModalDialogManager.class.getDeclaredField("openDialogs");
		f.setAccessible(true);
		// 600 polls 100 ms apart allow about 60 s. The first match in list order is returned, so
		// an older open dialog of the same type wins.
		for (int i = 0; i < 600; i++) {
			Object d = TestApp.onFx(() -> {
				for (PseudoModalDialog pmd : (List<PseudoModalDialog>) f.get(PseudoModalDialogManager.getInstance(ctx)))
					if (c.isInstance(pmd))
						return pmd;
				return null;
			});
			if (d != null)
				return (T) d;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + c.getSimpleName());
	}

	private static String size(VideoInfo vi) {
		// Width and height are truncated to int and joined, so a size of 160.0 by 120.0 gives
		// "160x120".
		return (int) vi.getVideo().getSize().width + "x" + (int) vi.getVideo().getSize().height;
	}

	@Test
	public void job20_exportsVideoAndPhotosWithDemoWatermark() throws Exception {
		File dir = ExportMedia.dir("exp20");
		File v = ExportMedia.video(dir, "v.mp4", "aac"), a = ExportMedia.photo(dir, "a.jpg"), b = ExportMedia.photo(dir, "b.png");
		ObservableList<Job> jobs = jobs(v, a, b);
		// The photos swap formats, a.jpg to PNG and b.png to JPG, so the expected outputs are
		// a.png and b.jpg.
		jobs.get(1).getOutputSettings().setOutCodec(OutputCodec.getCodec(OutputCodec.OUT_FORMAT_PNG));
		jobs.get(2).getOutputSettings().setOutCodec(OutputCodec.getCodec(OutputCodec.OUT_FORMAT_JPG));
		File out = ExportMedia.dir("out20");

		ExportFinishedDialog efd = export(jobs, out);
		TestApp.onFx(() -> {
			efd.fxHandleBtnOk();
			return null;
		});

		// Each output keeps its input's base name with the new format's extension; all three must
		// be 160x120, and the video about 1000 ms long, give or take 100 ms.
		VideoInfo vi = ExportMedia.info(ctx, new File(out, "v.mp4"));
		assertTrue(vi.getFormat(), vi.getFormat().contains("mp4"));
		assertEquals("h264", vi.getVideo().getDecoderFormat());
		assertEquals("160x120", size(vi));
		assertEquals(1000, vi.getDuration(), 100);
		VideoInfo png = ExportMedia.info(ctx, new File(out, "a.png")), jpg = ExportMedia.info(ctx, new File(out, "b.jpg"));
		assertEquals("png", png.getVideo().getDecoderFormat());
		assertEquals("160x120", size(png));
		assertEquals("mjpeg", jpg.getVideo().getDecoderFormat());
		assertEquals("160x120", size(jpg));
		// the app lets the video run fully externally, but an unlicensed copy must still get DEMO painted
		assertTrue(ExportMedia.middleDiff(v, new File(out, "v.mp4")) > 5);
		assertTrue(ExportMedia.middleDiff(a, new File(out, "a.png")) > 5);
		assertTrue(ExportMedia.middleDiff(b, new File(out, "b.jpg")) > 5);
	}

	@Test
	public void job22_mergesTwoJobsIntoOneVideo() throws Exception {
		File dir = ExportMedia.dir("exp22");
		ObservableList<Job> jobs = jobs(ExportMedia.video(dir, "clip.mp4", "aac"), ExportMedia.photo(dir, "still.jpg"));
		File out = ExportMedia.dir("out22");

		TestApp.onFx(() -> {
			// Merging does not export at once: it opens MergedOutput, where the format, size and
			// start are set. The rs and null arguments come in the other order from processJobs.
			new ExportPaneJobProcessor(ctx).processJobsMerged(jobs, jobs, false, rs, null, () -> out.getAbsolutePath());
			return null;
		});
		MergedOutput mo = waitFor(MergedOutput.class);
		// the merge job is a video: its format box shows a video format
		assertTrue(mo.fxCbFormat.getValue(), TestApp.onFx(() -> mo.fxCbFormat.getItems().contains(mo.fxCbFormat.getValue())));
		TestApp.onFx(() -> {
			mo.fxCbFormat.setValue(OutputCodec.OUT_FORMAT_MP4_H264);
			mo.fxTxtWidth.setText("160");
			mo.fxTxtHeight.setText("120");
			mo.fxHandleBtnStart();
			return null;
		});
		ExportFinishedDialog efd = waitFor(ExportFinishedDialog.class);
		TestApp.onFx(() -> {
			efd.fxHandleBtnOk();
			mo.close();
			return null;
		});

		// one file named after both inputs: 1 s of video, then the photo for 1 s
		File merged = new File(out, "clip, still.mp4");
		VideoInfo vi = ExportMedia.info(ctx, merged);
		assertEquals("h264", vi.getVideo().getDecoderFormat());
		assertEquals("160x120", size(vi));
		assertEquals(2000, vi.getDuration(), 150);
		// The output folder must hold only the merged file, with no separate files for the inputs.
		assertEquals(1, out.list().length);
	}

	@Test
	public void job25_finishedDialogLinksTheOutputFolder() throws Exception {
		File dir = ExportMedia.dir("exp25");
		ObservableList<Job> jobs = jobs(ExportMedia.photo(dir, "p.jpg"));
		File out = ExportMedia.dir("out25");

		ExportFinishedDialog efd = export(jobs, out);
		// The link shows the output folder's absolute path, and exportedFiles lists the written
		// p.jpg as its first entry.
		assertEquals(out.getAbsolutePath(), efd.fxHyLink.getText());
		assertEquals(new File(out, "p.jpg"), efd.exportedFiles.get(0));
		assertTrue(efd.exportedFiles.get(0).isFile());
		// the link goes to the desktop browser only where it can browse, else to the FX host services
		assertEquals(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
				SystemBrowser.canNavigate());
		TestApp.onFx(() -> {
			// Firing the link opens the folder through whichever route the assertion above chose,
			// then OK closes the dialog.
			efd.fxHyLink.fire();
			efd.fxHandleBtnOk();
			return null;
		});
	}

	@Test
	public void exportRefusesAnOutputFolderThatCannotBeWritten() throws Exception {
		File dir = ExportMedia.dir("expro");
		File photo = ExportMedia.photo(dir, "p.jpg");
		ObservableList<Job> jobs = jobs(photo);
		// A PNG file is used as the output path, so the target exists but is not a folder.
		File notAFolder = ExportMedia.photo(dir, "x.png");

		// The count of showing dialogs is taken before and compared after; no change means no
		// progress dialog was opened.
		int open = PseudoModalDialogManager.getInstance(ctx).getShowingCount();
		TestApp.onFx(() -> {
			new ExportPaneJobProcessor(ctx).processJobs(jobs, jobs, false, null, rs, () -> notAFolder.getAbsolutePath());
			return null;
		});
		// no progress dialog, nothing written
		assertEquals(open, (int) TestApp.onFx(() -> PseudoModalDialogManager.getInstance(ctx).getShowingCount()));
		// The input folder still holds only the two photos made above, so nothing was written next
		// to them.
		assertEquals(2, dir.list().length);
	}
}
