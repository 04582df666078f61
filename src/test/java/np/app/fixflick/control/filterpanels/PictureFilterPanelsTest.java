/*
 * Drives each picture-changing panel of a photo editor in turn: lens profile, effect, tilt-shift,
 * sharpen, denoise and rounded corners. Each panel is switched on with its check box and its
 * control is set. The test then asserts both the job part's value and a change in
 * PanelKit.filtered against the plain picture. off() switches each panel back before the next, so
 * every diff measures one filter alone. The final assertion shows the chain returns to the plain
 * picture. The lens profile is saved only for this run and deleted in a finally block.
 */
package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.usercalib.UserCameras;

import org.junit.Test;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Mat;

/**
 * The panels that change the picture itself (lens with a camera profile, effect, tilt-shift, sharpen,
 * denoise, rounded corners): each one's control reaches its job part and its filter changes the picture.
 */
public class PictureFilterPanelsTest {

	@Test
	public void eachPanelsSettingChangesTheFilteredPicture() throws Exception {
		Job j = PanelKit.job(PanelKit.photo(PanelKit.TESTSRC));
		IEditor ed = PanelKit.editor(j);
		FiltersPanel fp = PanelKit.panel(ed);
		JobParts jps = j.getJobParts();
		Mat plain = PanelKit.filtered(j);

		// lens: a profile saved the way the calibration dialog saves it
		HashMap<String, Double> cv = new HashMap<>();
		// Calibration values for a 160x120 picture: focal lengths 100 with the centre at 80,60,
		// and radial terms k1 -0.4 and k2 0.1. The tangential terms p1 and p2 and the radial term
		// k3 are zero.
		double[] v = { 160, 120, 100, 100, 80, 60, -0.4, 0.1, 0, 0, 0 };
		String[] k = { "w", "h", "fx", "fy", "cx", "cy", "k1", "k2", "p1", "p2", "k3" };
		for (int i = 0; i < k.length; i++) {
			cv.put(k[i], v[i]);
		}
		PanelKit.fx(() -> {
			new UserCameras(PanelKit.ctx()).saveCamera("Panel test lens", new CalibData(PanelKit.ctx(), cv));
			return null;
		});
		// try/finally deletes the profile even when the lens assertions fail.
		try {
			lens(fp, j, plain);
		} finally {
			// the profile fits every 160x120 clip: other tests' clips must not get it
			PanelKit.fx(() -> {
				new UserCameras(PanelKit.ctx()).deleteCameras(Arrays.asList("Panel test lens"));
				return null;
			});
		}

		// effect: a click on an effect's thumbnail in the grid
		String effect = new EffectsLibrary(PanelKit.ctx()).getEffectNames().get(0);
		// imgViews is the grid's private map from effect name to thumbnail. The library's first
		// effect is clicked at (2,2) inside its thumbnail.
		Map<String, ImageView> thumbs = PanelKit.field(fp.fpEffect.getEffectsGrid(), "imgViews");
		PanelKit.fx(() -> {
			fp.fpEffect.fxChkFix.fire();
			ImageView iv = thumbs.get(effect);
			Event.fireEvent(iv, PanelKit.mouse(iv, MouseEvent.MOUSE_CLICKED, 2, 2));
			return null;
		});
		assertEquals(effect, jps.getEffect().getEffectName());
		assertChanged("effect", plain, j, 5);
		// the grid's thumbnails are drawn again from the player's frame
		Image thumbBefore = thumbs.get(effect).getImage();
		PanelKit.fx(() -> {
			fp.fpEffect.fxHandleBtnUpdateEffects();
			return null;
		});
		// assertNotSame passes only if the refresh puts a new Image object in the view.
		assertNotSame(thumbBefore, thumbs.get(effect).getImage());
		off(fp.fpEffect);

		// tilt-shift: the sharp band lies where the panel draws its middle line
		PanelKit.fx(() -> {
			fp.fpTiltShift.fxChkFix.fire();
			((SliderWithTextField) PanelKit.field(fp.fpTiltShift, "sldtxtTiltShiftStrength")).fxSlider.setValue(60);
			return null;
		});
		// The strength takes the slider's 60 unchanged. Before any turn the angle reads 90, an
		// upright band.
		assertEquals(60, jps.getTiltShift().getStrength(), 1e-9);
		assertEquals(90, jps.getTiltShift().getAlpha(), 1e-9);
		for (javafx.scene.Node line : new javafx.scene.Node[] { fp.fpTiltShift.fxHboxTiltShift2, fp.fpTiltShift.fxHboxTiltShift3 }) {
			Point2D a = line.localToScene(0, 0);
			Point2D b = line.localToScene(100, 0);
			// Both middle-line boxes run vertically on screen: a 100 px step along their local x
			// moves less than 1 px in scene x.
			assertEquals("line and its handles drawn upright", 0, b.getX() - a.getX(), 1);
		}
		Mat ts = PanelKit.filtered(j);
		// Columns 78 to 81 sit at the centre of the 160 px width, inside the sharp band, so they
		// differ by under 3. Columns 0 to 19 lie outside it and differ by over 10.
		assertTrue("middle column kept sharp", PanelKit.diff(plain.colRange(78, 82), ts.colRange(78, 82)) < 3);
		assertTrue("sides blurred", PanelKit.diff(plain.colRange(0, 20), ts.colRange(0, 20)) > 10);
		// dragging a turn handle 40 px to the right turns the band by 20 degrees, drawn and filtered alike
		Button turn = fp.fpTiltShift.fxBtnTsRight;
		PanelKit.fx(() -> {
			// The drag target is 40 px to the right of the press point in the scene, converted
			// back to the button's local space because PanelKit.mouse takes local coordinates.
			Point2D at = turn.sceneToLocal(turn.localToScene(5, 5).add(40, 0));
			Event.fireEvent(turn, PanelKit.mouse(turn, MouseEvent.MOUSE_PRESSED, 5, 5));
			Event.fireEvent(turn, PanelKit.mouse(turn, MouseEvent.MOUSE_DRAGGED, at.getX(), at.getY()));
			Event.fireEvent(turn, PanelKit.mouse(turn, MouseEvent.MOUSE_RELEASED, at.getX(), at.getY()));
			return null;
		});
		// 40 px at half a degree per pixel adds 20 to the 90 degree angle, giving 110.
		assertEquals(110, jps.getTiltShift().getAlpha(), 1e-9);
		Point2D a = fp.fpTiltShift.fxHboxTiltShift3.localToScene(0, 0);
		Point2D b = fp.fpTiltShift.fxHboxTiltShift3.localToScene(100, 0);
		// The drawn line's direction, taken in scene space from its local x axis, must also be 110
		// degrees within 1.
		assertEquals(110, Math.toDegrees(Math.atan2(b.getY() - a.getY(), b.getX() - a.getX())), 1);
		// Comparing against ts, the upright-band picture, shows the filter itself followed the
		// turn.
		assertTrue("band turned", PanelKit.diff(ts, PanelKit.filtered(j)) > 2);
		off(fp.fpTiltShift);

		// sharpen and denoise
		PanelKit.fx(() -> {
			fp.fpSharpness.fxChkFix.fire();
			fp.fpSharpness.sldtxtSharpness.fxSlider.setValue(14);
			return null;
		});
		// The slider's 14 becomes strength 3.5, a quarter of the slider value.
		assertEquals(3.5, jps.getSharpen().getStrength(), 1e-9);
		assertChanged("sharpen", plain, j, 1);
		off(fp.fpSharpness);
		PanelKit.fx(() -> {
			fp.fpNoise.fxChkFix.fire();
			((SliderWithTextField) PanelKit.field(fp.fpNoise, "sldtxtNoise")).fxSlider.setValue(10);
			return null;
		});
		// Denoise strength takes the slider value 10 unchanged.
		assertEquals(10, jps.getNoise().getStrength(), 1e-9);
		assertChanged("denoise", plain, j, 1);
		off(fp.fpNoise);

		// rounded corners take the picker's colour
		PanelKit.fx(() -> {
			fp.fpRounded.fxChkFix.fire();
			((ColorPicker) PanelKit.field(fp.fpRounded, "cpRoundedCorners")).setValue(Color.rgb(0, 255, 0));
			((SliderWithTextField) PanelKit.field(fp.fpRounded, "sldtxtRoundedRadius")).fxSlider.setValue(0.5);
			return null;
		});
		assertEquals(0.5, jps.getRoundedCorners().getRadius(), 1e-9);
		Mat rc = PanelKit.filtered(j);
		// Pixel (1,1) lies in the rounded-off corner. In BGR order green is index 1, so the corner
		// must be green from the picker.
		double[] corner = rc.get(1, 1);
		assertTrue("green corner " + java.util.Arrays.toString(corner), corner[1] > 200 && corner[0] < 60 && corner[2] < 60);
		// Rows 40 to 79 and columns 40 to 59 lie in the centre, which corner rounding leaves
		// within 1 of the plain picture.
		assertEquals("centre untouched", 0, PanelKit.diff(plain.submat(40, 80, 40, 60), rc.submat(40, 80, 40, 60)), 1);
		off(fp.fpRounded);
		// The job still holds the JobParts object read at the start, so jps reflected every panel
		// change above.
		assertSame(jps, j.getJobParts());
		assertEquals("all off again", 0, PanelKit.diff(plain, PanelKit.filtered(j)), 0.01);
	}

	/** The saved profile turns up in the lens panel's list; picked there it undistorts the picture. */
	private static void lens(FiltersPanel fp, Job j, Mat plain) throws Exception {
		// The saved profile is found by a name starting with its display name. The failure message
		// lists the items that were offered.
		String lens = fp.fpFisheye.fxFisheyeCbCamera.getItems().stream().filter(s -> s.startsWith("Panel test lens"))
				.findFirst().orElseThrow(() -> new AssertionError(fp.fpFisheye.fxFisheyeCbCamera.getItems()));
		PanelKit.fx(() -> {
			fp.fpFisheye.fxChkFix.fire();
			fp.fpFisheye.fxFisheyeCbCamera.getSelectionModel().select(lens);
			return null;
		});
		assertEquals("Panel test lens", j.getJobParts().getFisheye().getCamera().getDisplayName());
		assertChanged("lens", plain, j, 5);
		off(fp.fpFisheye);
	}

	/**
	 * Fails unless the mean difference from plain exceeds min, which each caller sets to suit its
	 * filter.
	 */
	private static void assertChanged(String what, Mat plain, Job j, double min) throws Exception {
		double d = PanelKit.diff(plain, PanelKit.filtered(j));
		assertTrue(what + " changes the picture: " + d, d > min);
	}

	/**
	 * The check box toggles, so firing it again switches off a panel the test turned on.
	 */
	private static void off(FilterPanelBase p) throws Exception {
		PanelKit.fx(() -> {
			p.fxChkFix.fire();
			return null;
		});
	}
}
