package np.app.fixflick.control;

import static np.app.fixflick.control.EditorFixture.closestFrame;
import static np.app.fixflick.control.EditorFixture.shownFrame;
import static np.app.fixflick.control.EditorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import javafx.scene.image.ImageView;

import np.app.fixflick.TestApp;
import np.app.fixflick.db.VideoThumbReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.jcv.QpVideoFramesReaderJcv;
import org.op.video.processor.ffmpeg.jcv.QpVideoFramesReaderJcvFactory;
import org.op.video.player.VideoPlayerC;
import org.opencv.core.Mat;

/**
 * Job 12: the editor's player shows, seeks and plays the clip's real frames (a clip with sound,
 * read through the JavaCV reader), mutes, switches before/after, and caches its timeline
 * thumbnails in the DB.
 */
public class VideoPlayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsSeeksPlaysAndCachesThumbnails() throws Exception {
		File clip = EditorFixture.clip(tmp.getRoot(), "player.mp4");
		Job j = EditorFixture.importJob(clip);
		assertEquals(50, j.getFramesCount());
		// reopening a job starts the player at its last frame
		j.setPlayerCurrentFrame(20);
		VideoEditor ve = (VideoEditor) EditorFixture.openEditor(j);
		VideoPlayerV p = ve.player;
		VideoPlayerC vpc = p.getController();

		EditorFixture.waitShown(p, 20);
		assertEquals(20, shownFrame(clip, p, 20));

		// seek with the slider to frame 30
		TestApp.onFx(() -> {
			p.fxHandleSliderMousePressed();
			p.fxSlider.setValue(p.fxSlider.getMax() * 30 / 50);
			p.fxHandleSliderMouseReleased();
			return null;
		});
		EditorFixture.waitShown(p, 30);
		assertEquals(30, shownFrame(clip, p, 30));

		// before/after: the preview check box shows the original frame or the filtered one
		TestApp.onFx(() -> {
			p.fxChkPreview.setSelected(false);
			p.fxHandleChkPreview();
			return null;
		});
		assertSame(p.getShowingImageOriginal(), TestApp.onFx(() -> p.fxImgVideo.getImage()));
		TestApp.onFx(() -> {
			p.fxChkPreview.setSelected(true);
			p.fxHandleChkPreview();
			return null;
		});
		assertNotEquals(p.getShowingImageOriginal(), TestApp.onFx(() -> p.fxImgVideo.getImage()));

		boolean sound = vpc.isSound();
		TestApp.onFx(() -> {
			p.fxHandleBtnMute();
			return null;
		});
		assertEquals(!sound, vpc.isSound());

		// play runs on to the end and stops there
		TestApp.onFx(() -> {
			p.fxHandleBtnPlayPause();
			return null;
		});
		waitFor("playing", () -> vpc.isPlaying());
		waitFor("end of clip", () -> !vpc.isPlaying() && p.getShowingFrameIndex() >= 48);
		int last = TestApp.onFx(() -> p.getShowingFrameIndex()) - 1;
		assertEquals(last, shownFrame(clip, p, last));

		// once the reader is idle the timeline's 25 thumbnails (every 2nd frame) are made and cached
		waitFor("thumbnails", () -> !j.getVideoThumbnails().isRequired());
		List<Mat> cached = new VideoThumbReader(EditorFixture.ctx()).read(j);
		assertEquals(25, cached.size());
		assertEquals(48, closestFrame(clip, cached.get(24), 47));
		// the timeline shows them; a click on one moves the player to its time
		waitFor("timeline", () -> p.fxPaneTimeline.getChildren().stream().allMatch(n -> n instanceof ImageView));
		int n = TestApp.onFx(() -> p.fxPaneTimeline.getChildren().size());
		assertTrue(n > 1);
		TestApp.onFx(() -> {
			p.fxPaneTimeline.getChildren().get(n - 1).getOnMouseClicked().handle(null);
			return null;
		});
		int frame = (int) ((n - 1) * (2000 / n) * 25 / 1000.0);
		EditorFixture.waitShown(p, frame);
		assertEquals(frame, shownFrame(clip, p, frame));
	}

	@Test
	public void stabilisedClipIsReadThroughFfmpeg() throws Exception {
		File clip = EditorFixture.clip(tmp.getRoot(), "piped.mp4");
		Job j = EditorFixture.importJob(clip);
		// stabilising keeps the JavaCV reader out: frames and thumbnails come from ffmpeg processes
		j.getJobParts().getShake().setEnabled(true);
		j.setPlayerCurrentFrame(20);
		VideoPlayerV p = ((VideoEditor) EditorFixture.openEditor(j)).player;
		EditorFixture.waitShown(p, 20);
		assertEquals(20, shownFrame(clip, p, 20));

		waitFor("thumbnails", () -> !j.getVideoThumbnails().isRequired());
		List<Mat> cached = new VideoThumbReader(EditorFixture.ctx()).read(j);
		// ffmpeg's frame rate change gives a couple more than the 25 asked for
		assertTrue(cached.size() >= 25);
		assertEquals(0, closestFrame(clip, cached.get(0), 0));
		assertTrue(closestFrame(clip, cached.get(cached.size() - 1), 46) >= 47);
	}

	@Test
	public void soundTrackIsExtractedForThePlayer() throws Exception {
		Job j = EditorFixture.importJob(EditorFixture.clip(tmp.getRoot(), "sound.mp4"));
		// what VideoPlayerAudio asks for before it opens its clip
		j.startExtractAudioFile();
		waitFor("audio file", () -> j.getAudioFile() != null);
		AudioFileFormat aff = AudioSystem.getAudioFileFormat(j.getAudioFile());
		assertEquals(12800, aff.getFormat().getSampleRate(), 0);
		assertEquals(2, aff.getFormat().getChannels());
		assertEquals(2.0, aff.getFrameLength() / 12800.0, 0.1);
	}

	@Test
	public void switchingToAnotherFileBeforeTheReaderStarted() throws Exception {
		Job a = EditorFixture.importJob(EditorFixture.clip(tmp.getRoot(), "a.mp4"));
		Job b = EditorFixture.importJob(EditorFixture.clip(tmp.getRoot(), "b.mp4"));
		// the player's reader for a is made but never run, so it has no grabber yet
		QpVideoFramesReaderJcv ra = QpVideoFramesReaderJcvFactory.getGrabber(a);
		QpVideoFramesReaderJcv rb = QpVideoFramesReaderJcvFactory.getGrabber(b);
		assertNotNull(rb);
		ra.cancel();
		rb.cancel();
	}
}
