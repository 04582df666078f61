/*
 * Drives the output, metadata and video preview panels of an editor opened on a generated clip or
 * photo. Each test exports the job through PanelKit, then inspects the written file with ffmpeg,
 * Sanselan or a scan of the app's writable folder. Controls are changed inside PanelKit.fx, so the
 * FX thread has settled before the job's output settings are asserted. Within a test the same job
 * is exported more than once. Size, mute and music set before one export therefore carry into the
 * next, so the order of steps matters.
 */
package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import np.app.fixflick.control.ExportProgressDialog;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;

import org.apache.sanselan.Sanselan;
import org.junit.Test;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;
import org.opencv.core.Size;

/** The output, metadata and video preview panels: what they set is what the exported file has. */
public class OutputPanelsTest {

	/** The mean volume ffmpeg measures in the file's sound, in dB. */
	private static double meanVolume(File f) throws Exception {
		// Keeps only the number after mean_volume in ffmpeg's console text. A silent stream
		// reports -inf, which becomes -200 so parseDouble still gets a number far below any
		// threshold checked. If the pattern does not match, the whole text is left and parseDouble
		// throws.
		return Double.parseDouble(PanelKit.ffmpeg("-i", f.getPath(), "-af", "volumedetect", "-f", "null", "-")
				.replaceAll("(?s).*mean_volume: (-?[\\d.]+|-inf) dB.*", "$1").replace("-inf", "-200"));
	}

	/**
	 * A key release is fired after setText so that handlers listening for key releases see the new
	 * text, as they would after real typing.
	 */
	private static void typed(javafx.scene.control.TextField tf, String text) {
		tf.setText(text);
		tf.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
	}

	@Test
	public void formatSizeMuteMusicAndMetadataReachTheExportedVideo() throws Exception {
		Job j = PanelKit.job(PanelKit.clip(PanelKit.TESTSRC, true));
		IEditor ed = PanelKit.editor(j);
		FiltersPanel fp = PanelKit.panel(ed);
		FilterPanelMeta meta = fp.fpMeta;

		PanelKit.fx(() -> {
			fp.opOutput.fxAudioChkMute.setSelected(true);
			fp.opOutput.fxTxtWidth.setText("80");
			fp.opOutput.fxCbFormat.getSelectionModel().select("WebM");
			meta.fxChkFix.fire();
			typed(meta.fxTxtMetaTitle, "Panel title");
			return null;
		});
		// An 80 px width on the 160x120 source gives 80 * 120 / 160 = 60 px height, so the panel
		// fills in the height with the aspect kept.
		assertEquals(new Size(80, 60), j.getOutputSettings().getOutSize());
		assertEquals("60", fp.opOutput.fxTxtHeight.getText());
		assertTrue("WebM keeps only the title", meta.fxTxtMetaArtist.isDisabled() && !meta.fxTxtMetaTitle.isDisabled());
		File out = PanelKit.export(j, ed);
		String info = PanelKit.ffmpeg("-i", out.getPath());
		assertTrue(out.getName().endsWith(".webm"));
		assertTrue(info, info.contains("80x60") && info.matches("(?s).*title\\s*: Panel title.*"));
		assertFalse("muted", info.contains("Audio:"));

		// loud music is mixed into the clip's quiet sound; removing it leaves the quiet sound
		File music = PanelKit.file("wav");
		// Two seconds of a 1 kHz sine at amplitude 0.9, far louder than the clip's sine at volume
		// 0.1. Mixing it in should lift the mean volume above -25 dB.
		PanelKit.ffmpeg("-f", "lavfi", "-i", "aevalsrc=0.9*sin(2*PI*1000*t):s=44100", "-t", "2", music.getPath());
		PanelKit.fx(() -> {
			// Resetting the size brings back the source's 160x120. Unmuting restores the clip's
			// own track, so the music comparison has a sound to mix with.
			fp.opOutput.fxHandleBtnResetSize();
			fp.opOutput.fxAudioChkMute.setSelected(false);
			// what Browse does with the chosen file
			j.getOutputSettings().setMusicStream(music.getAbsolutePath());
			// updateUi refreshes the panel from the job's settings, which is how the music link
			// comes to show the path asserted below.
			fp.opOutput.updateUi();
			return null;
		});
		assertEquals(new Size(160, 120), j.getOutputSettings().getOutSize());
		assertEquals(music.getAbsolutePath(), fp.opOutput.fxHyMusic.getText());
		double mixed = meanVolume(PanelKit.export(j, ed));
		assertTrue("music mixed in " + mixed, mixed > -25);
		PanelKit.fx(() -> {
			fp.opOutput.fxHandleBtnRemoveMusic();
			return null;
		});
		assertEquals(JavaApplication.getLabel("none2"), fp.opOutput.fxHyMusic.getText());
		double own = meanVolume(PanelKit.export(j, ed));
		// Only the clip's quiet sine is left, so the level must be low. The lower bound makes a
		// silent export, read as -200 by meanVolume, fail as well.
		assertTrue("clip's own sound " + own, own < -30 && own > -70);
	}

	@Test
	public void photoMetadataIsWrittenAsIptc() throws Exception {
		Job j = PanelKit.job(PanelKit.photo(PanelKit.TESTSRC));
		IEditor ed = PanelKit.editor(j);
		FilterPanelMeta meta = PanelKit.panel(ed).fpMeta;
		PanelKit.fx(() -> {
			meta.fxChkFix.fire();
			typed(meta.fxTxtMetaTitle, "Photo title");
			typed(meta.fxTxtMetaArtist, "Photo artist");
			return null;
		});
		assertTrue(j.getOutputSettings().getMeta().isEnabled());
		// Sanselan lists the photo's IPTC fields as Object Name for the title and By-line for the
		// artist.
		String md = Sanselan.getMetadata(PanelKit.export(j, ed)).toString();
		assertTrue(md, md.contains("Object Name: Photo title") && md.contains("By-line: Photo artist"));
	}

	@Test
	public void preRenderWritesThreeSecondsFromThePlayersFrame() throws Exception {
		Job j = PanelKit.job(PanelKit.clip(PanelKit.TESTSRC, false));
		IEditor ed = PanelKit.editor(j);
		FiltersPanel fp = PanelKit.panel(ed);
		// The player is one instance per context. It is asked for frame 10, then polled up to 50
		// times at 100 ms until it reports that frame.
		VideoPlayerC vpc = VideoPlayerC.getInstance(PanelKit.ctx());
		PanelKit.fx(() -> {
			vpc.setShowFrameIndex(vpc.getUi(), 10, true);
			return null;
		});
		for (int i = 0; i < 50 && vpc.getShowFrameIndex() != 10; i++) {
			Thread.sleep(100);
		}
		assertEquals(10, vpc.getShowFrameIndex());
		File tmpDir = new File(PanelKit.ctx().getTools().osTools.getWritableDir(((np.app.fixflick.FxApp) PanelKit.ctx().getApp()).getAppDesc().folderName));
		long since = System.currentTimeMillis();
		PanelKit.fx(() -> {
			fp.opVideoPreview.fxHandleBtnPrerender3();
			return null;
		});
		File[] made = null;
		// Waits up to 30 s for a written file and for the export progress dialog to close, so the
		// file is complete before its duration is read.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(100);
			// Matches tmp_*.mp4 files that are non-empty and were modified no earlier than a
			// second before the click, which skips older leftovers in the folder.
			made = tmpDir.listFiles(f -> f.getName().startsWith("tmp_") && f.getName().endsWith(".mp4") && f.lastModified() >= since - 1000 && f.length() > 0);
			if (made != null && made.length > 0 && PanelKit.dialogs().stream().noneMatch(d -> d instanceof ExportProgressDialog)) {
				break;
			}
		}
		// Exactly one fresh file must exist. Three seconds from frame 10 run past the end of the 1
		// s clip, so 15 frames at 25 fps give 0.6 s.
		assertEquals(1, made.length);
		// frames 10 to 24 of the 25 frame clip
		assertEquals(0.6, PanelKit.duration(made[0]), 0.1);
	}
}
