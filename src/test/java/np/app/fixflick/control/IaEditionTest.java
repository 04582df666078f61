/*
 * Drives the folder edition's icon editor on small images that ffmpeg makes at test time.
 * importFolder is the common path: createJobs with a folder opens ImportFolderDialog, every file
 * is ticked, the project is named after the folder, and then the test waits for that project's
 * IconEditor with no progress dialog showing. Tests then reach private panels of the editor by
 * name with field(), act on them on the FX thread and check the job or the exported files through
 * ExportMedia. start must run first, because it sets a system property and caches the root scene
 * and projects pane that every test uses.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.field;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Labeled;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import np.app.fixflick.TestApp;
import np.app.fixflick.apps.ia.RootSceneIa;
import np.app.fixflick.control.filterpanels.ExportPanelAnimation;
import np.app.fixflick.control.filterpanels.ExportPanelSingle;
import np.app.fixflick.control.filterpanels.FilterPanelAnimate;
import np.app.fixflick.control.filterpanels.FilterPanelPalette;
import np.app.fixflick.control.filterpanels.OutPanelIconAnimator;
import np.app.videoimprove.face.lqd.AppViFacelqdIa;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.palette.MatPalette;
import org.op.tools.fx.animate.IFrameHandler;
import org.op.tools.fx.animate.ImageAnimator;
import org.op.tools.fx.animate.animatefx.AnimatorFactory;
import org.op.tools.fx.FxLoadedImagesCache;
import org.op.video.ExportMedia;
import org.op.video.job.FileCollectionJob;
import org.op.video.job.jobparts.JobPartColorMap;

/** Jobs 41 and 42 from the folder edition's start: a folder of images as one project in the icon editor. */
public class IaEditionTest {

	/**
	 * Set once in start and shared by all tests.
	 */
	private static RootSceneIa rs;
	private static RootPaneProjects rp;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the root scene is fetched below.
		System.setProperty("lqd.opt.face", AppViFacelqdIa.class.getName());
		// The casts throw ClassCastException unless the running app has a RootSceneIa with a
		// RootPaneProjects.
		rs = (RootSceneIa) TestApp.rootScene();
		rp = (RootPaneProjects) rs.getRp();
	}

	/** A new folder with three 64x48 images: a.png (red), b.png (blue), c.png (test picture). */
	private static File folder() throws Exception {
		// Three files, because importFolder waits for exactly three new-file check boxes.
		return folder("a.png", "color=c=red:s=64x48", "b.png", "color=c=blue:s=64x48", "c.png", "testsrc=s=64x48");
	}

	/** A new folder with one image per file name and ffmpeg lavfi source given in pairs. */
	private static File folder(String... namesAndSources) throws Exception {
		File dir = ExportMedia.dir("ia");
		// Arguments come in pairs: the name at i and the lavfi source at i + 1; six arguments give
		// i = 0, 2 and 4, and an odd count throws on the last i + 1.
		for (int i = 0; i < namesAndSources.length; i += 2) {
			// -frames:v 1 writes a single image, and -y overwrites a file left from an earlier
			// run.
			ExportMedia.run(ExportMedia.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", namesAndSources[i + 1], "-frames:v", "1",
					new File(dir, namesAndSources[i]).getPath());
		}
		return dir;
	}

	/** Drops the folder, ticks all its images and names the project after it; waits for its editor. */
	private static IconEditor importFolder(File dir) throws Exception {
		TestApp.onFx(() -> {
			rs.createJobs(new ArrayList<>(Arrays.asList(dir)));
			return null;
		});
		ImportFolderDialog ifd = waitFor(() -> dialog(ImportFolderDialog.class));
		// The count is fixed at three, so any folder passed here must hold three images or the
		// wait never succeeds.
		waitFor(() -> TestApp.onFx(() -> ifd.lstNewFileCheckBoxes.size() == 3));
		TestApp.onFx(() -> {
			ifd.fxTxtProjName.setText(dir.getName());
			ifd.fxHandleBtnAll();
			ifd.fxHandleBtnOk();
			return null;
		});
		// Returning null keeps waitFor polling until the active editor is an IconEditor, the split
		// is visible and the job's input name matches the folder name set as the project name.
		IconEditor ed = waitFor(() -> TestApp.onFx(() -> rp.getActiveEditor() instanceof IconEditor && rp.fxSplit.isVisible()
				&& rp.getActiveEditor().getJob().getInputFile().getFileName().equals(dir.getName()) ? (IconEditor) rp.getActiveEditor() : null));
		// Waits until the editor has finished its setup and no progress dialog remains, so the
		// previews exist.
		waitFor(() -> ed.isInitFinished() && dialog(GenericProgressBarDialog.class) == null);
		return ed;
	}

	@Test
	public void droppedFolderIsOneProjectWhoseFilesCanBeEditedAndFilesTakeThePerFilePath() throws Exception {
		File dir = folder();
		IconEditor ed = importFolder(dir);
		FileCollectionJob job = (FileCollectionJob) ed.getJob();
		// One collection job with three files, shown as three previews.
		assertEquals(3, job.getProjectFiles().size());
		assertEquals(3, ed.getPreviews().size());

		// the row's "edit files" reopens the dialog with the project's files; a file whose picture
		// no longer loads (here: not yet cached, then spoilt) stays in the project through OK
		ListWidgetProjectsView row = waitFor(() -> TestApp.onFx(() -> (ListWidgetProjectsView) rp.projView.getWidget(job)));
		File spoilt = job.getProjectFilesAsFiles().get(0);
		byte[] picture = Files.readAllBytes(spoilt.toPath());
		// Three bytes are not a picture; removing the file from the cache forces the next load to
		// read the spoilt file from disk.
		Files.write(spoilt.toPath(), new byte[] { 1, 2, 3 });
		FxLoadedImagesCache.getInstance(ed.getContext()).getCache().remove(spoilt);
		ImportFolderDialog kept = editFiles(row);
		waitFor(() -> TestApp.onFx(() -> ((VBox) kept.fxTpExistFiles.getChildren().get(2)).getChildren().size() == 2));
		TestApp.onFx(() -> {
			kept.fxHandleBtnOk();
			return null;
		});
		assertEquals(3, job.getProjectFiles().size());
		// Restores the picture and evicts it again so later steps load the real image.
		Files.write(spoilt.toPath(), picture);
		FxLoadedImagesCache.getInstance(ed.getContext()).getCache().remove(spoilt);

		// one unticked leaves the project
		ImportFolderDialog ifd = editFiles(row);
		waitFor(() -> TestApp.onFx(() -> ifd.lstExistFileCheckBoxes.size() == 3));
		TestApp.onFx(() -> {
			// Unticking the first existing file and pressing OK drops it, taking the project from
			// 3 files to 2.
			ifd.lstExistFileCheckBoxes.get(0).setSelected(false);
			ifd.fxHandleBtnOk();
			return null;
		});
		assertEquals(2, job.getProjectFiles().size());

		// two files are imported one by one, each a project of its own
		TestApp.onFx(() -> {
			// Files passed on their own, not as a folder, become separate jobs.
			rs.createJobs(new ArrayList<>(Arrays.asList(new File(dir, "a.png"), new File(dir, "b.png"))));
			return null;
		});
		// Waits until exactly one job whose name ends in b.png is listed.
		waitFor(() -> TestApp.onFx(() -> rp.projView.getJobs().stream().filter(j -> j.getInputFile().getFileName().endsWith("b.png")).count() == 1));
		assertFalse(TestApp.onFx(() -> rp.projView.getJobs().stream().filter(j -> j.getInputFile().getFileName().endsWith("a.png")).findFirst().get()) instanceof FileCollectionJob);
	}

	private static ImportFolderDialog editFiles(ListWidgetProjectsView row) throws Exception {
		TestApp.onFx(() -> {
			// The edit-files button must be visible on a collection row.
			assertTrue(row.fxBtnEditFiles.isVisible());
			row.fxHandleBtnEditFiles();
			return null;
		});
		return waitFor(() -> dialog(ImportFolderDialog.class));
	}

	@Test
	public void animatePaletteAndColourPickChangeThePreview() throws Exception {
		IconEditor ed = importFolder(folder());
		IconAnimatorPreview tile = ed.getFirstPreview();
		// field reads the editor's private panels by their field names.
		FilterPanelAnimate animate = field(ed, "panelAnimate");
		FilterPanelPalette palette = field(ed, "panelPalette");

		// a preset clicked plays in the previews
		animateWithBounce(animate);
		assertEquals("Bounce", ed.getJob().getJobParts().getAnimate().getPresetName());
		// The preset is playing right after the click, and the test then waits for it to end.
		assertTrue(TestApp.onFx(() -> tile.isPlayingAnimation()));
		waitFor(() -> TestApp.onFx(() -> !tile.isPlayingAnimation()));

		// the loop settings reach the job
		TestApp.onFx(() -> {
			// fire toggles the loop check box, so this expects it to start unticked.
			animate.fxChkLoop.fire();
			animate.fxTxtLoopCount.setText("3");
			return null;
		});
		assertTrue(ed.getJob().getOutputSettings().isLoop());
		assertEquals(3, ed.getJob().getOutputSettings().getLoopCount());

		// a palette colour replaced in its picker changes the tile
		Image before = TestApp.onFx(() -> tile.fxImgPhoto.getImage());
		TestApp.onFx(() -> {
			palette.fxChkFix.fire();
			Map<Color, ColorPicker> pickers = field(palette, "mapPaletteReplacePickers");
			// Every replacement picker is set to lime, so any palette colour on the tile changes.
			pickers.values().forEach(p -> p.setValue(Color.LIME));
			return null;
		});
		waitFor(() -> TestApp.onFx(() -> tile.fxImgPhoto.getImage() != before));

		// the background colour is picked from the preview with the pop-up
		TestApp.onFx(() -> {
			// Opens the picker, then moves over the tile and clicks it at (20, 16); the stored
			// background x must end up above 0.
			palette.fxHandleBtnBgPicker();
			Node iv = tile.fxImgPhoto;
			Event.fireEvent(iv, mouse(iv, MouseEvent.MOUSE_MOVED));
			Event.fireEvent(iv, mouse(iv, MouseEvent.MOUSE_CLICKED));
			return null;
		});
		assertTrue(ed.getJob().getJobParts().getColorMap().getBgPixelCoordX() > 0);
	}

	@Test
	public void exportsEachImageAndEachAnimationWithTheDemoWatermark() throws Exception {
		File dir = folder();
		IconEditor ed = importFolder(dir);
		OutPanelIconAnimator out = field(ed, "outPanel");
		ExportPanelSingle single = field(out, "expPanelSingle");
		TestApp.onFx(() -> {
			// Selects JPEG in the single-image panel, then starts the export from the projects
			// pane.
			single.fxTbJpg.fire();
			rp.fxHandleBtnExport();
			return null;
		});
		assertNotNull(waitFor(() -> dialog(ExportProgressDialog.class)));
		ExportFinishedDialog done = waitFor(() -> dialog(ExportFinishedDialog.class));
		for (String n : new String[] { "a", "b", "c" }) {
			// Each image is exported as a JPEG beside its source and keeps the 64x48 size.
			BufferedImage img = ExportMedia.frame(new File(dir, n + ".jpg"));
			assertEquals(64, img.getWidth());
			assertEquals(48, img.getHeight());
		}
		// A middle difference above 5 between a.png and a.jpg is taken as the watermark.
		assertTrue("demo watermark", ExportMedia.middleDiff(new File(dir, "a.png"), new File(dir, "a.jpg")) > 5);
		TestApp.onFx(() -> {
			done.fxHandleBtnOk();
			return null;
		});

		FilterPanelAnimate animate = field(ed, "panelAnimate");
		animateWithBounce(animate);
		waitFor(() -> TestApp.onFx(() -> !ed.getFirstPreview().isPlayingAnimation()));
		ExportPanelAnimation anim = field(out, "expPanelAnimation");
		TestApp.onFx(() -> {
			anim.fxTbGif.fire();
			anim.fxTxtFps.setText("10");
			anim.fxHandleFormatChange();
			rp.fxHandleBtnExport();
			return null;
		});
		// The identity check skips the first export's dialog and waits for a new one.
		waitFor(() -> dialog(ExportFinishedDialog.class) != done && dialog(ExportFinishedDialog.class) != null);
		for (String n : new String[] { "a", "b", "c" }) {
			File gif = new File(dir, n + ".gif");
			// More than 3 decoded frames shows that each GIF is animated.
			assertTrue(gif + " animated", ExportMedia.decodedFrames(gif) > 3);
		}
	}

	/** A preset stopped while it plays takes no more frames, and its frame handler is finished. */
	@Test
	public void animationStoppedWhilePlayingStopsTakingFrames() throws Exception {
		AtomicInteger frames = new AtomicInteger();
		AtomicBoolean finished = new AtomicBoolean();
		// Counts the frames it receives and records the call to finish.
		IFrameHandler handler = new IFrameHandler() {
			@Override
			public void handle(Image img) {
				frames.incrementAndGet();
			}

			@Override
			public void finish() {
				finished.set(true);
			}
		};
		ImageAnimator animator = TestApp.onFx(() -> {
			ImageView iv = new ImageView(new WritableImage(40, 30));
			iv.setFitWidth(40);
			iv.setFitHeight(30);
			ImageAnimator a = AnimatorFactory.getAnimator(rs.getContext(), "Bounce", false, false, iv);
			a.animate(iv, handler, null, false, null, 1);
			return a;
		});
		waitFor(() -> frames.get() > 1);
		// The count is read in the same FX call as stop, so it is the count at the moment of
		// stopping.
		int taken = TestApp.onFx(() -> {
			animator.stop();
			return frames.get();
		});
		// 300 ms gives any late frame time to arrive; the count must not change, and finish must
		// have been called.
		Thread.sleep(300);
		assertEquals(taken, frames.get());
		assertTrue(finished.get());
	}

	/** The output panel's rate shows 0 for images: the animation is exported at 25 fps for the preset's second. */
	@Test
	public void animationExportedWithThePanelDefaultsPlaysAt25Fps() throws Exception {
		File dir = folder();
		IconEditor ed = importFolder(dir);
		animateWithBounce(field(ed, "panelAnimate"));
		OutPanelIconAnimator out = field(ed, "outPanel");
		ExportPanelAnimation anim = field(out, "expPanelAnimation");
		TestApp.onFx(() -> {
			anim.fxTbGif.fire();
			// Unlike the GIF export test above, the fps field is left at the panel's default.
			anim.fxHandleFormatChange();
			rp.fxHandleBtnExport();
			return null;
		});
		ExportFinishedDialog done = waitFor(() -> dialog(ExportFinishedDialog.class));
		TestApp.onFx(() -> {
			done.fxHandleBtnOk();
			return null;
		});
		// ffprobe must report 25/1, and 25 decoded frames at 25 fps make one second.
		String probe = ExportMedia.run("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=r_frame_rate", new File(dir, "a.gif").getPath());
		assertTrue(probe, probe.contains("r_frame_rate=25/1"));
		assertEquals(25, ExportMedia.decodedFrames(new File(dir, "a.gif")));
	}

	/** A photo-like image, where no colour covers MIN_SHARE of the pixels, gets a palette to compose from, within MAX_COLORS. */
	@Test
	public void photoLikeImageGetsAPaletteWithinTheLimit() throws Exception {
		// Three files again, to satisfy importFolder's wait: a flat test picture, grey with heavy
		// noise, and a JPEG test picture.
		File dir = folder("flat.png", "testsrc=s=200x100", "photo.png", "color=c=gray:s=100x50,noise=alls=100:allf=t",
				"photo.jpg", "testsrc2=s=200x100");
		JobPartColorMap jpcm = importFolder(dir).getJob().getJobParts().getColorMap();
		for (String f : dir.list()) {
			// Palettes are looked up by the file's full path.
			int size = jpcm.getMatPalette(new File(dir, f).getPath()).getPalette().size();
			assertTrue(f + ": " + size, size >= 2 && size <= MatPalette.MAX_COLORS);
		}
	}

	/** Turns the animation on and clicks the "Bounce" preset, as the user does in the animate panel. */
	private static void animateWithBounce(FilterPanelAnimate animate) throws Exception {
		TestApp.onFx(() -> {
			// Firing the check box turns the animation on before the preset is chosen.
			animate.fxChkFix.fire();
			// The preset label is found by its user data; get() throws NoSuchElementException if
			// no label carries "Bounce".
			Node preset = animate.fxVbPresets.lookupAll(".label").stream().filter(n -> "Bounce".equals(((Labeled) n).getUserData()))
					.findFirst().get();
			Event.fireEvent(preset, click(preset));
			return null;
		});
	}

	private static MouseEvent click(Node n) {
		return mouse(n, MouseEvent.MOUSE_CLICKED);
	}

	/** A primary-button mouse event at (20, 16) inside the node. */
	private static MouseEvent mouse(Node n, EventType<MouseEvent> type) {
		// The node-local point (20, 16) is converted to scene coordinates, which serve as both the
		// scene and screen positions below.
		Point2D p = n.localToScene(20, 16);
		// Primary button, one click, no modifier keys, only the primary button down, not
		// synthesized, no pop-up trigger, no pick result.
		return new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1, false, false, false, false, true,
				false, false, false, false, false, null);
	}
}
