package np.app.fixflick.control;

import static np.app.fixflick.control.EditorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import np.app.fixflick.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.job.Job;

/**
 * Job 17: the advanced view opens a photo in the photo editor, whose preview zooms to fit, fill,
 * 100 % and 200 %; at 100 % and more the filtered preview is the full-size photo.
 */
public class PhotoPreviewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void zoom(PhotoPreview pp, javafx.scene.control.RadioButton rb) throws Exception {
		TestApp.onFx(() -> {
			if (rb != null) {
				rb.setSelected(true);
			} else {
				pp.fxRbFit.getToggleGroup().selectToggle(null);
			}
			pp.fxHandleTbZoom();
			return null;
		});
		TestApp.waitFx();
	}

	@Test
	public void zoomsThePhoto() throws Exception {
		File photo = new File(tmp.getRoot(), System.nanoTime() + "photo.jpg");
		EditorFixture.ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x480", "-frames:v", "1", photo.getAbsolutePath());
		Job j = EditorFixture.importJob(photo);
		IEditor ed = EditorFixture.openEditor(j);
		assertTrue(ed instanceof PhotoEditor);
		PhotoPreview pp = (PhotoPreview) ed.getPlayer();
		waitFor("preview", () -> pp.fxImgPhoto.getImage() != null);
		double scale = TestApp.app().getUiScale();
		double paneW = TestApp.onFx(() -> pp.fxScrollPane.getWidth()), paneH = TestApp.onFx(() -> pp.fxScrollPane.getHeight());

		// 100 %: the photo's own size, filtered at full resolution
		zoom(pp, pp.fxRb100);
		assertEquals(640 / scale, pp.fxImgPhoto.getFitWidth(), 0.5);
		assertEquals(480 / scale, pp.fxImgPhoto.getFitHeight(), 0.5);
		waitFor("full-size preview", () -> pp.fxImgPhoto.getImage().getWidth() == 640);

		zoom(pp, pp.fxRb200);
		assertEquals(1280 / scale, pp.fxImgPhoto.getFitWidth(), 0.5);

		// fill: a landscape photo takes the pane's height
		zoom(pp, pp.fxRbFill);
		assertEquals(paneH, pp.fxImgPhoto.getFitHeight(), 0.5);
		assertEquals(paneH * 4 / 3, pp.fxImgPhoto.getFitWidth(), 0.5);

		// a quarter turn swaps the sides at 100 %
		j.getJobParts().getRotateCrop().setEnabled(true);
		j.getJobParts().getRotateCrop().setAngle(90);
		zoom(pp, pp.fxRb100);
		assertEquals(480 / scale, pp.fxImgPhoto.getFitWidth(), 0.5);
		j.getJobParts().getRotateCrop().setEnabled(false);

		// no choice falls back to fit; the preview is scaled down into the pane again
		zoom(pp, null);
		assertTrue(pp.fxRbFit.isSelected());
		assertEquals(paneW - 5, pp.fxImgPhoto.getFitWidth(), 0.5);
		waitFor("fitted preview", () -> pp.fxImgPhoto.getImage().getWidth() < 640);
	}
}
