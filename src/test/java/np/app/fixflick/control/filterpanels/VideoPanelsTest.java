package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javafx.scene.control.TextField;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;

import org.junit.Test;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/** The panels only videos have (stabilise, deflicker, speed) and the built-in lens profile, each reaching the export. */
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

	/** The built-in library's 800x600 lens fits an 800x600 clip, and its fix reaches the export. */
	@Test
	public void builtInLensFitsItsFrameSizeAndReachesTheExport() throws Exception {
		Job j = PanelKit.job(PanelKit.clip("testsrc=size=800x600:rate=25", false));
		assertEquals("Sample lens 800x600", j.getJobParts().getFisheye().getCamera().getDisplayName());
		IEditor ed = PanelKit.editor(j);
		FilterPanelFishEye fe = PanelKit.panel(ed).fpFisheye;
		Mat plain = Imgcodecs.imread(frame(PanelKit.export(j, ed)));
		PanelKit.fx(() -> {
			fe.fxChkFix.fire();
			((SliderWithTextField) PanelKit.field(fe, "sldtxtCamStrength")).fxSlider.setValue(1.5);
			return null;
		});
		assertFalse(fe.fxHbCamStrength.isDisabled());
		assertEquals(1.5, j.getJobParts().getFisheye().getStrength(), 1e-9);
		assertEquals("Sample lens 800x600", j.getJobParts().getFisheye().getCamera().getDisplayName());
		double d = PanelKit.diff(plain, Imgcodecs.imread(frame(PanelKit.export(j, ed))));
		assertTrue("lens fix changes the exported frame: " + d, d > 5);
	}

	/** The middle frame of a clip as a PNG file. */
	private static String frame(File clip) throws Exception {
		File png = PanelKit.file("png");
		PanelKit.ffmpeg("-i", clip.getPath(), "-vf", "select=eq(n\\,12)", "-frames:v", "1", png.getPath());
		return png.getPath();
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
