package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javafx.scene.Node;
import np.app.fixflick.control.FiltersPanel;

import org.junit.Test;
import org.op.video.job.Job;

/** Rules the panels rest on: which panels a photo or a video gets, and that a closed panel lets go of its job. */
public class FiltersPanelRulesTest {

	private static boolean shown(Node n) {
		return n.getScene() != null;
	}

	@Test
	public void photosLoseTheVideoOnlyPanelsAndAReplacedPanelNoLongerEditsItsJob() throws Exception {
		Job video = PanelKit.job(PanelKit.clip(PanelKit.TESTSRC, true));
		FiltersPanel vp = PanelKit.panel(PanelKit.editor(video));
		Job photo = PanelKit.job(PanelKit.photo(PanelKit.TESTSRC));
		FiltersPanel pp = PanelKit.panel(PanelKit.editor(photo));

		// every panel of the program's features is there, the loop panel is not
		for (FiltersPanel fp : new FiltersPanel[] { vp, pp }) {
			for (Object p : new Object[] { fp.fpColor, fp.fpFisheye, fp.fpEffect, fp.fpTiltShift, fp.fpSharpness, fp.fpNoise,
					fp.fpRotate, fp.fpShake, fp.fpFlicker, fp.fpSpeed, fp.fpRounded, fp.fpOverlays, fp.fpMeta, fp.opOutput,
					fp.opVideoPreview }) {
				assertNotNull(p);
			}
			assertNull(fp.opLoop);
		}
		for (Node n : new Node[] { vp.fpShake.fxTpRoot, vp.fpSpeed.fxTpRoot, vp.fpFlicker.fxTpRoot, vp.opVideoPreview.fxTpRoot,
				vp.opOutput.fxVbOutputVideoStuff }) {
			assertTrue(shown(n));
		}
		for (Node n : new Node[] { pp.fpShake.fxTpRoot, pp.fpSpeed.fxTpRoot, pp.fpFlicker.fxTpRoot, pp.opVideoPreview.fxTpRoot,
				pp.opOutput.fxVbOutputVideoStuff }) {
			assertFalse(shown(n));
		}
		assertTrue(shown(pp.fpColor.fxTpRoot) && shown(pp.fpRotate.fxTpRoot));

		// the video's panel was replaced by the photo's: its controls no longer reach the video's job
		double strength = video.getJobParts().getSharpen().getStrength();
		PanelKit.fx(() -> {
			vp.fpSharpness.fxChkFix.fire();
			vp.fpSharpness.sldtxtSharpness.fxSlider.setValue(12);
			return null;
		});
		assertFalse(video.getJobParts().getSharpen().isEnabled());
		assertEquals(strength, video.getJobParts().getSharpen().getStrength(), 1e-9);
		PanelKit.fx(() -> {
			pp.fpSharpness.fxChkFix.fire();
			pp.fpSharpness.sldtxtSharpness.fxSlider.setValue(12);
			return null;
		});
		assertTrue(photo.getJobParts().getSharpen().isEnabled());
		assertEquals(3.0, photo.getJobParts().getSharpen().getStrength(), 1e-9);
	}
}
