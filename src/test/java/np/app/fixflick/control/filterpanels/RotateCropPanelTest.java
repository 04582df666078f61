package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import np.app.fixflick.control.CropPresetControl;
import np.app.fixflick.control.IEditor;

import org.junit.Test;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/** The rotate and crop panel: quarter turns, flips, crop presets, "no crop" and the crop dialog. */
public class RotateCropPanelTest {

	@Test
	public void turnsFlipsAndCropsReachThePicture() throws Exception {
		Job j = PanelKit.job(PanelKit.photo(PanelKit.TESTSRC));
		IEditor ed = PanelKit.editor(j);
		FilterPanelRotateCrop rc = PanelKit.panel(ed).fpRotate;
		JobPartRotate jpr = j.getJobParts().getRotateCrop();
		Mat plain = PanelKit.filtered(j);

		PanelKit.fx(() -> {
			rc.fxChkFix.fire();
			rc.fxHandleBtnRot90();
			return null;
		});
		assertEquals(90, jpr.getAngle(), 1e-9);
		assertEquals(new Size(120, 160), Imgcodecs.imread(PanelKit.export(j, ed).getPath()).size());
		// a small turn crops the largest 4:3 window out of the turned 160x120 picture
		PanelKit.fx(() -> {
			jpr.setAngle(10);
			return null;
		});
		Size turned = PanelKit.filtered(j).size();
		assertEquals(132, turned.width, 2);
		assertEquals(99, turned.height, 2);
		PanelKit.fx(() -> {
			rc.fxHandleBtnRot0();
			rc.fxRotChkFlipH.setSelected(true);
			return null;
		});
		assertTrue(jpr.isFlipH());
		Mat flipped = PanelKit.filtered(j);
		assertEquals("mirrored", 0, PanelKit.diff(plain.col(0), flipped.col(159)), 8);
		PanelKit.fx(() -> {
			rc.fxRotChkFlipH.setSelected(false);
			return null;
		});

		// the 1:1 preset locks the aspect and crops the 4:3 picture to a square; "no crop" gives it back
		PanelKit.fx(() -> {
			for (MenuItem group : new CropPresetControl(PanelKit.ctx()).getContextMenu(rc).getItems()) {
				if (group instanceof Menu) {
					((Menu) group).getItems().stream().filter(mi -> "1:1".equals(mi.getText())).findFirst().ifPresent(MenuItem::fire);
				}
			}
			return null;
		});
		assertTrue(jpr.isAspectRatioLocked());
		assertEquals(new Size(120, 120), PanelKit.filtered(j).size());
		PanelKit.fx(() -> {
			rc.fxHandleBtnNoCrop();
			return null;
		});
		assertEquals(new Size(160, 120), PanelKit.filtered(j).size());
		assertEquals("160", rc.fxTxtAspectW.getText());

		// the dialog works on a copy: Cancel keeps the job's crop, OK takes the one dragged in it
		dragCropInDialog(rc, "fxHandleBtnCancel");
		assertEquals(1.0, jpr.getCropRect().w, 1e-9);
		dragCropInDialog(rc, "fxHandleBtnOk");
		assertTrue("cropped " + jpr.getCropRect().w, jpr.getCropRect().w < 0.8 && jpr.getCropRect().h < 0.8);
		Size cropped = PanelKit.filtered(j).size();
		assertEquals((int) jpr.getAdjustedSize().width, (int) cropped.width);
		assertEquals((int) jpr.getAdjustedSize().height, (int) cropped.height);
		// the photo output fits the crop into the output size, keeping the crop's aspect
		Size s = Imgcodecs.imread(PanelKit.export(j, ed).getPath()).size();
		assertEquals(jpr.getAdjustedAspect(), s.width / s.height, 0.03);
		assertTrue(s.width <= 160 && s.height <= 120 && (s.width >= 158 || s.height >= 118));
	}

	/** Opens the crop dialog, drags its top-left handle in by a third and leaves it by the given button. */
	private static void dragCropInDialog(FilterPanelRotateCrop rc, String button) throws Exception {
		PanelKit.fx(() -> {
			rc.fxHandleBtnCropInDialog();
			return null;
		});
		List<PseudoModalDialog> open = PanelKit.dialogs();
		FilterPanelDialogContainer c = (FilterPanelDialogContainer) open.get(open.size() - 1);
		Button tl = ((FilterPanelRotateCrop) c.filterPanel).fxBtnCropTL;
		PanelKit.fx(() -> {
			double w = ((FilterPanelRotateCrop) c.filterPanel).fxRotCropImg.getBoundsInParent().getWidth();
			Event.fireEvent(tl, PanelKit.mouse(tl, MouseEvent.MOUSE_PRESSED, 0, 0));
			Event.fireEvent(tl, PanelKit.mouse(tl, MouseEvent.MOUSE_DRAGGED, w / 3, w / 4));
			Event.fireEvent(tl, PanelKit.mouse(tl, MouseEvent.MOUSE_RELEASED, w / 3, w / 4));
			FilterPanelDialogContainer.class.getMethod(button).invoke(c);
			return null;
		});
		assertEquals(open.size() - 1, PanelKit.dialogs().size());
	}
}
