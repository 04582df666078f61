/*
 * Drives an editor's colour filter panel through PanelKit. The first test ticks the fix box,
 * raises exposure and checks the export's mean brightness. It then picks white balance by firing
 * synthetic mouse events on the preview and resets it. The second test starts a video's analysis
 * from the histogram link and waits for the histogram image.
 */
package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javafx.event.Event;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;

import org.junit.Test;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.opencv.imgcodecs.Imgcodecs;

/** The colour panel: its sliders reach the export, the white-balance pick and its reset, the histogram. */
public class ColourPanelTest {

	@Test
	public void exposureReachesExportAndWhiteBalanceIsPickedFromThePreviewAndReset() throws Exception {
		// a bluish grey photo: brightening shows in the mean, and white balance has a cast to remove
		File f = PanelKit.photo("color=c=0x5a6e9a:size=160x120");
		Job j = PanelKit.job(f);
		IEditor ed = PanelKit.editor(j);
		FilterPanelColor fc = (FilterPanelColor) PanelKit.panel(ed).fpColor;
		JobPartColor jp = j.getJobParts().getColor();
		// Mean of the filtered preview before any change, the baseline for the brightness check.
		double before = PanelKit.mean(PanelKit.filtered(j));

		PanelKit.fx(() -> {
			// Ticking fix enables the colour part first, so the exposure set on the slider takes
			// effect in the job.
			fc.fxChkFix.fire();
			fc.sldtxtExposure.fxSlider.setValue(1.0);
			return null;
		});
		assertTrue(jp.isEnabled());
		assertEquals(1.0, jp.getExposure(), 1e-9);
		File out = PanelKit.export(j, ed);
		// The export must be more than 10 levels brighter on average than the baseline.
		assertTrue("brighter export", PanelKit.mean(Imgcodecs.imread(out.getPath())) > before + 10);

		// the picker follows the mouse over the preview; a click takes the sample
		PanelKit.fx(() -> {
			fc.fxHandleBtnWbPicker();
			return null;
		});
		PanelKit.fx(() -> {
			ImageView iv = ed.getPlayer().getImageView();
			// The move comes first so the picker follows the mouse; the click at the same point,
			// 40,40, takes the sample.
			Event.fireEvent(iv, PanelKit.mouse(iv, MouseEvent.MOUSE_MOVED, 40, 40));
			Event.fireEvent(iv, PanelKit.mouse(iv, MouseEvent.MOUSE_CLICKED, 40, 40));
			return null;
		});
		// The photo has a blue cast, so the picked temperature is non-zero, and the slider must
		// show the same value.
		assertNotEquals("temperature picked", 0, jp.getTemp());
		assertEquals(jp.getTemp(), (int) fc.sldtxtTemp.fxSlider.getValue());

		PanelKit.fx(() -> {
			fc.fxHandleBtnResetWb();
			return null;
		});
		assertEquals(0, jp.getTemp());
		assertEquals(0, jp.getTint());
		// Resetting white balance leaves exposure where it was.
		assertEquals(1.0, jp.getExposure(), 1e-9);
		assertEquals(0, (int) fc.sldtxtTemp.fxSlider.getValue());
	}

	@Test
	public void histogramOfAVideoIsShownAfterTheAnalysisItsLinkStarts() throws Exception {
		Job j = PanelKit.job(PanelKit.clip(PanelKit.TESTSRC, false));
		IEditor ed = PanelKit.editor(j);
		FiltersPanel fp = PanelKit.panel(ed);
		FilterPanelColor fc = (FilterPanelColor) fp.fpColor;
		assertNull(fc.fxColorImgHistogram.getImage());
		assertTrue(fc.fxColorHypHistNotYet.isVisible());

		PanelKit.fx(() -> {
			fc.fxHandleColorHypHistNotYet();
			return null;
		});
		// Polls up to 300 times, 100 ms apart (about 30 s); each pass also runs an empty task
		// through PanelKit.fx before checking again.
		for (int i = 0; i < 300 && fc.fxColorImgHistogram.getImage() == null; i++) {
			Thread.sleep(100);
			PanelKit.fx(() -> null);
		}
		assertNotNull(j.getAnalysisData().getHistogramHist());
		assertNotNull(fc.fxColorImgHistogram.getImage());
		assertFalse(fc.fxColorHypHistNotYet.isVisible());
	}
}
