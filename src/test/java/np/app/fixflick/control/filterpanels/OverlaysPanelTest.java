/*
 * Drives the text and images panel on a flat grey 160x120 photo. It adds a text overlay, stores a
 * red 40x40 image in the stored-image library and places it as a second overlay. It then reorders
 * and removes overlays with list-row buttons and finally clears them all. Effects are measured by
 * comparing PanelKit.filtered with the picture taken before any overlay, and once by sampling a
 * pixel of the export. The row helper reaches the ListWidgetOverlay behind a list cell by
 * reflection.
 */
package np.app.fixflick.control.filterpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.ListWidgetOverlay;
import np.app.fixflick.control.PopOverOverlayEdit;
import np.app.fixflick.db.StoredImageReader;
import np.app.fixflick.view.ListCellOverlay;

import org.junit.Test;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartOverlays;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.job.jobparts.OverlayText;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * The text and images panel: a typed text and a stored image are painted into the export; the list
 * rows move and remove overlays; "remove all" clears them.
 */
public class OverlaysPanelTest {

	@Test
	public void textAndStoredImageAreExportedAndTheListEditsThem() throws Exception {
		File photo = PanelKit.photo("color=c=0x808080:size=160x120");
		Job j = PanelKit.job(photo);
		IEditor ed = PanelKit.editor(j);
		FilterPanelOverlays fo = PanelKit.panel(ed).fpOverlays;
		JobPartOverlays jpo = j.getJobParts().getOverlays();
		Mat plain = PanelKit.filtered(j);

		PanelKit.fx(() -> {
			fo.fxChkFix.fire();
			fo.fxHandleBtnTextAdd();
			return null;
		});
		// Adding a text opens its editor popover, which the panel keeps in overlayEditor; the same
		// field later holds the image's editor.
		PopOverOverlayEdit textEditor = fo.overlayEditor;
		assertNotNull("editor of the new text", textEditor);
		PanelKit.fx(() -> {
			textEditor.fxTxtText.setText("Hi");
			return null;
		});
		// the text box hands its text on once typing has paused for a second
		for (int i = 0; i < 30 && !"Hi".equals(((OverlayText) jpo.getOverlaysList().get(0)).getText()); i++) {
			Thread.sleep(100);
		}
		// Up to 3 s of polling covers the one-second pause; the new text is the first entry in the
		// job's overlay list.
		assertEquals("Hi", ((OverlayText) jpo.getOverlaysList().get(0)).getText());
		// A mean difference above 2 per channel shows the text was painted into the filtered
		// picture.
		assertTrue("text painted", PanelKit.diff(plain, PanelKit.filtered(j)) > 2);

		// an image picked with Browse is stored in the DB and offered in the image list
		File logo = PanelKit.photo("color=c=0xff0000:size=40x40");
		// The image is added to the library on the FX thread, then read back through
		// StoredImageReader with -1 to confirm that its id and name were stored.
		StoredImage si = PanelKit.fx(() -> StoredImageLibrary.getInstance(PanelKit.ctx()).addNew(logo, StoredImage.TYPE_WATERMARK));
		assertTrue(new StoredImageReader(PanelKit.ctx()).read(-1).stream().anyMatch(s -> s.getId() == si.getId() && s.getName().equals(si.getName())));
		PanelKit.fx(() -> {
			fo.fxHandleBtnImgAdd();
			return null;
		});
		PopOverOverlayEdit imgEditor = fo.overlayEditor;
		PanelKit.fx(() -> {
			// Picking the stored image by name in the editor's combo box sets the second overlay's
			// image id.
			imgEditor.fxCbWatermark.getSelectionModel().select(si.getName());
			return null;
		});
		OverlayImage oi = (OverlayImage) jpo.getOverlaysList().get(1);
		assertEquals(si.getId(), oi.getImageId());
		PanelKit.fx(() -> {
			imgEditor.fxTbTL.setSelected(true);
			return null;
		});
		Mat out = Imgcodecs.imread(PanelKit.export(j, ed).getPath());
		// The top-left toggle places the image in the corner, so pixel (5,5) of the export is red.
		// OpenCV stores BGR, so index 2 must be above 200 and green, index 1, below 60.
		double[] corner = out.get(5, 5);
		assertTrue("red image in the top left corner " + java.util.Arrays.toString(corner), corner[2] > 200 && corner[1] < 60);

		// the second row's Up button moves the image before the text; Remove asks first
		PanelKit.fx(() -> {
			// Up on the image's row moves it before the text, making it index 0 of the job's list.
			row(fo, oi).fxHandleBtnUp();
			return null;
		});
		assertEquals(oi, jpo.getOverlaysList().get(0));
		PanelKit.fx(() -> {
			// Remove only opens a confirmation, so two overlays remain until the last opened
			// dialog's OK is pressed.
			row(fo, oi).fxHandleRemove();
			return null;
		});
		assertEquals(2, jpo.getOverlaysList().size());
		PanelKit.fx(() -> {
			((AlertDialog) PanelKit.dialogs().get(PanelKit.dialogs().size() - 1)).fxHandleBtnOk();
			return null;
		});
		assertEquals(1, jpo.getOverlaysList().size());
		assertTrue(jpo.getOverlaysList().get(0) instanceof OverlayText);
		assertEquals(1, fo.fxLstOverlays.getItems().size());

		PanelKit.fx(() -> {
			fo.fxHandleBtnDelAllTexts();
			return null;
		});
		// Removing all overlays must also bring the filtered picture back to the grey original,
		// within 0.01 mean difference.
		assertTrue(jpo.getOverlaysList().isEmpty());
		assertEquals(0, PanelKit.diff(plain, PanelKit.filtered(j)), 0.01);
	}

	/** The list row that shows the overlay. */
	private static ListWidgetOverlay row(FilterPanelOverlays fo, OverlayBase ob) throws Exception {
		// CSS and layout are applied first so the list view has built its cells before lookupAll
		// searches them.
		fo.fxLstOverlays.applyCss();
		fo.fxLstOverlays.layout();
		for (javafx.scene.Node n : fo.fxLstOverlays.lookupAll(".list-cell")) {
			// A cell is matched by identity with the overlay, then its private wid field yields
			// the row widget.
			if (n instanceof ListCellOverlay && ((ListCellOverlay) n).getItem() == ob) {
				return PanelKit.field(n, "wid");
			}
		}
		// Reached when no built cell shows the overlay.
		throw new AssertionError("no row for " + ob);
	}
}
