/*
 * Tests the H5 edition's HTML5 pane, which is read by reflection from the root pane's html5Pane
 * field after start() selects the H5 face. The first test checks that switching off both autoplay
 * and controls turns autoplay back on with a warning, and that the browser logo labels show "n/a"
 * when no format is ticked. The second opens a clip with EcEditionTest.open, exports it with MP4
 * and WebM ticked and loop on, then reads back video.html and the files folder.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javafx.scene.control.Label;
import np.app.fixflick.TestApp;
import np.app.fixflick.apps.h5.RootSceneH5;
import np.app.videoimprove.face.lqd.AppViFacelqdH5;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.video.ExportMedia;

/** Job 26 from the H5 edition's start: the HTML5 pane in the root pane, its rules, and its export. */
public class H5EditionTest {

	private static RootSceneH5 rs;
	private static RootPaneH5 rp;
	private static Html5Pane h5;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("lqd.opt.face", AppViFacelqdH5.class.getName());
		rs = (RootSceneH5) TestApp.rootScene();
		rp = (RootPaneH5) rs.getRp();
		// html5Pane is a private field of the root pane, read through the test kit's reflection
		// helper.
		h5 = SettingsTestKit.field(rp, "html5Pane");
	}

	@Test
	public void autoplayOrControlsStaysOnAndTheLogosFollowTheFormats() throws Exception {
		TestApp.onFx(() -> {
			h5.fxChkAutoplay.setSelected(false);
			h5.fxChkControls.setSelected(false);
			// When both boxes are off, the handler ticks autoplay again at once and opens an
			// alert, which must be closed before the codec checks below.
			h5.fxHandleChkAutoControls();
			assertTrue(h5.fxChkAutoplay.isSelected());
			return null;
		});
		AlertDialog warn = waitFor(() -> dialog(AlertDialog.class));
		TestApp.onFx(() -> {
			warn.fxHandleBtnOk();
			h5.fxChkMp4.setSelected(false);
			h5.fxChkWebM.setSelected(false);
			h5.fxChkOgg.setSelected(false);
			h5.fxHandleChkCodec();
			// With no format ticked, every Label among the logos reads "n/a", and other nodes are
			// ignored; ticking MP4 then makes at least one label show something else.
			assertTrue(h5.fxHbBrowserLogos.getChildren().stream().allMatch(n -> !(n instanceof Label) || "n/a".equals(((Label) n).getText())));
			h5.fxChkMp4.setSelected(true);
			h5.fxHandleChkCodec();
			assertFalse(h5.fxHbBrowserLogos.getChildren().stream().allMatch(n -> !(n instanceof Label) || "n/a".equals(((Label) n).getText())));
			return null;
		});
	}

	/** MP4 and WebM ticked, Ogg not, loop on: two media files in files/ and video.html naming them. */
	@Test
	public void exportWritesEachTickedFormatAndThePage() throws Exception {
		File dir = ExportMedia.dir("h5");
		File in = ExportMedia.video(dir, "clip.mkv", "aac");
		EcEditionTest.open(rs, in);
		TestApp.onFx(() -> {
			h5.fxChkMp4.setSelected(true);
			h5.fxChkWebM.setSelected(true);
			h5.fxChkOgg.setSelected(false);
			h5.fxChkLoop.setSelected(true);
			h5.fxChkAutoplay.setSelected(false);
			h5.fxChkControls.setSelected(true);
			rp.fxHandleBtnExport();
			return null;
		});
		waitFor(() -> dialog(ExportFinishedDialog.class));
		File page = new File(dir, "video.html");
		String html = new String(Files.readAllBytes(page.toPath()));
		// The page must carry the loop and controls attributes and must not mention autoplay at
		// all.
		assertTrue(html, html.contains("loop=\"loop\"") && html.contains("controls=\"controls\"") && !html.contains("autoplay"));
		String[] files = new File(dir, "files").list();
		Arrays.sort(files);
		// Only the ticked formats are written into files/, named after the input's base name:
		// clip.mp4 and clip.webm, with no Ogg file.
		assertEquals(Arrays.asList("clip.mp4", "clip.webm"), Arrays.asList(files));
		for (String f : files) {
			assertTrue(html, html.contains("files/" + f));
			// Each file must be linked from the page as files/<name> and decode to 25 frames, give
			// or take one.
			assertEquals(25, ExportMedia.decodedFrames(new File(dir, "files/" + f)), 1);
		}
	}
}
