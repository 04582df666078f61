package np.app.fixflick.control;

import static np.app.fixflick.control.EditorFixture.closestFrame;
import static np.app.fixflick.control.EditorFixture.shownFrame;
import static np.app.fixflick.control.EditorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import np.app.fixflick.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.AppFace;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Jobs 13 and 14: the player tools step frame by frame and zoom; the current frame is saved as
 * JPG or PNG with the filters applied.
 */
public class PlayerToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the player tools pop-over's controller for p, as VideoPlayerV.fxHandleBtnTools does. */
	private static PopOverPlayerTools tools(VideoPlayerV p) throws Exception {
		return TestApp.onFx(() -> {
			FxRootControl fxrc = FxTools.getInstance(p.getContext()).load(AppFace.get().getFxml("PopOverPlayerTools"));
			PopOverPlayerTools t = (PopOverPlayerTools) fxrc.controller;
			t.setPlayer(p);
			return t;
		});
	}

	@Test
	public void stepsFramesAndZooms() throws Exception {
		File clip = EditorFixture.clip(tmp.getRoot(), "tools.mp4");
		Job j = EditorFixture.importJob(clip);
		j.setPlayerCurrentFrame(10);
		VideoPlayerV p = ((VideoEditor) EditorFixture.openEditor(j)).player;
		EditorFixture.waitShown(p, 10);
		PopOverPlayerTools t = tools(p);

		TestApp.onFx(() -> {
			t.fxHandleBtnNextFrame();
			return null;
		});
		EditorFixture.waitShown(p, 11);
		assertEquals(11, shownFrame(clip, p, 11));
		TestApp.onFx(() -> {
			t.fxHandleBtnPrevFrame();
			t.fxHandleBtnPrevFrame();
			return null;
		});
		EditorFixture.waitShown(p, 9);
		assertEquals(9, shownFrame(clip, p, 9));

		// 200 % shows the frame at twice its size with scroll bars, and is remembered (option 80)
		double scale = TestApp.app().getUiScale();
		TestApp.onFx(() -> {
			t.fxRb200.setSelected(true);
			t.fxHandleTbZoom();
			return null;
		});
		TestApp.waitFx();
		assertEquals(3, AppOptionsStore.getInstance(EditorFixture.ctx()).getOptionAsInt(80));
		assertEquals(2 * 320 / scale, TestApp.onFx(() -> p.fxImgVideo.getFitWidth()), 0.5);
		// fit follows the view's box again
		TestApp.onFx(() -> {
			t.fxRbFit.setSelected(true);
			t.fxHandleTbZoom();
			return null;
		});
		TestApp.waitFx();
		assertEquals(0, p.getZoom());
		assertTrue(TestApp.onFx(() -> p.fxImgVideo.fitWidthProperty().isBound()));

		// a smaller preview size: the frames are read at that width
		assertEquals(List.of("320x240", "240x180"), t.fxCbPreviewSize.getItems());
		TestApp.onFx(() -> {
			t.fxCbPreviewSize.getSelectionModel().select("240x180");
			return null;
		});
		waitFor("240 px frames", () -> p.getShowingImageOriginal().getWidth() == 240);
		assertEquals(9, shownFrame(clip, p, 9));
	}

	@Test
	public void savesTheShownFrameFiltered() throws Exception {
		File clip = EditorFixture.clip(tmp.getRoot(), "save.mp4");
		Job j = EditorFixture.importJob(clip);
		j.setPlayerCurrentFrame(30);
		VideoPlayerV p = ((VideoEditor) EditorFixture.openEditor(j)).player;
		EditorFixture.waitShown(p, 30);
		// a filter: mirror the picture
		j.getJobParts().getRotateCrop().setEnabled(true);
		j.getJobParts().getRotateCrop().setFlipH(true);

		for (String ext : new String[] { "jpg", "png" }) {
			File f = new File(tmp.getRoot(), "frame." + ext);
			// what VideoPlayerV.saveFrame does once the file is chosen, for the frame on screen
			int shown = TestApp.onFx(() -> p.getCurrentImage().getFrameIndex());
			new VideoPlayerFrameSaver().saveFrame(j, shown, p.isPreviewFilters(), f);
			Mat saved = Imgcodecs.imread(f.getAbsolutePath());
			assertEquals(ext, 320, saved.width());
			assertEquals(ext, 240, saved.height());
			Mat unflipped = new Mat();
			Core.flip(saved, unflipped, 1);
			assertEquals(ext, 30, closestFrame(clip, unflipped, 30));
			Mat ref = EditorFixture.ffmpegFrame(clip, 30);
			assertTrue(ext + " mirrored", EditorFixture.diff(unflipped, ref) < EditorFixture.diff(saved, ref) / 2);
		}
	}
}
