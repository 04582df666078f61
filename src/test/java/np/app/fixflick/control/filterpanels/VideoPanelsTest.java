package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javafx.scene.control.TextField;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;

import org.junit.Test;
import org.op.video.job.Job;

/** The panels only videos have: stabilise, deflicker and speed, each reaching the export. */
public class VideoPanelsTest {

	/** The mean luma of each frame of a clip, as ffmpeg measures it. */
	static double[] frameLuma(File f) throws Exception {
		return Arrays.stream(PanelKit.ffmpeg("-i", f.getPath(), "-vf", "signalstats,metadata=print:key=lavfi.signalstats.YAVG", "-f", "null", "-")
				.split("\n")).filter(l -> l.contains("YAVG=")).mapToDouble(l -> Double.parseDouble(l.replaceAll(".*YAVG=", "").trim())).toArray();
	}

	/** The mean change of luma from one frame to the next. */
	static double flicker(double[] luma) {
		double sum = 0;
		for (int i = 1; i < luma.length; i++) {
			sum += Math.abs(luma[i] - luma[i - 1]);
		}
		return sum / (luma.length - 1);
	}

	@Test
	public void stabiliseAnalysesTheClipAndDeflickerEvensTheExportedFrames() throws Exception {
		// every other frame is brighter
		File clip = PanelKit.clip(PanelKit.TESTSRC + ",eq=brightness=0.25*mod(n\\,2):eval=frame", false);
		Job j = PanelKit.job(clip);
		IEditor ed = PanelKit.editor(j);
		FiltersPanel fp = PanelKit.panel(ed);
		double[] in = frameLuma(clip);

		PanelKit.fx(() -> {
			fp.fpShake.fxChkFix.fire();
			return null;
		});
		assertTrue(j.getJobParts().needsAnalysis());
		for (int i = 0; i < 300 && j.getAnalysisData().getFrameTransList() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("stabilising analysed the clip", j.getAnalysisData().getFrameTransList());
		PanelKit.fx(() -> {
			fp.fpFlicker.fxChkFix.fire();
			return null;
		});
		assertTrue(j.getJobParts().getFlicker().isEnabled());
		double[] out = frameLuma(PanelKit.export(j, ed));
		assertTrue("evened out: " + flicker(in) + " -> " + flicker(out), flicker(out) < flicker(in) / 2);
		// the last frame comes out too (unfiltered, there being no frames after it), not a copy of an earlier one
		assertEquals(in[24], out[24], 4);
	}

	@Test
	public void speedFieldShortensTheExportAndFpsResets() throws Exception {
		Job j = PanelKit.job(PanelKit.clip(PanelKit.TESTSRC, true));
		IEditor ed = PanelKit.editor(j);
		FilterPanelSpeed fs = PanelKit.panel(ed).fpSpeed;
		PanelKit.fx(() -> {
			fs.fxChkFix.fire();
			((TextField) PanelKit.field(fs.listSpeedFpsHelper, "txtSpeed")).setText("2");
			return null;
		});
		assertEquals(2.0, j.getJobParts().getSpeed().getSpeed(), 1e-9);
		File out = PanelKit.export(j, ed);
		assertEquals(0.5, PanelKit.duration(out), 0.1);

		PanelKit.fx(() -> {
			j.getOutputSettings().setOutFps(10);
			fs.fxHandleBtnResetFps();
			return null;
		});
		assertEquals(25, j.getOutputSettings().getOutFps(), 1e-9);
	}
}
