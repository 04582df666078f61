/*
 * Drives the camera calibration dialog through the running program. A chessboard photo is drawn
 * and saved, then dropped on the main scene as a desktop drag would be, and the dialog opened from
 * the active editor's fisheye panel takes it in. One test checks that a photo without a board
 * gives an error and leaves nothing to save. The other names and saves the resulting profile,
 * finds it in the user cameras and the camera library, picks it in the fisheye panel, then deletes
 * it. Results and dialogs arrive asynchronously, so each one is awaited with waitFor.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import np.app.fixflick.TestApp;
import np.app.fixflick.control.filterpanels.FilterPanelFishEye;
import np.app.fixflick.usercalib.UserCameras;

import org.junit.Test;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.IContext;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.InputDialog;
import org.op.video.job.Job;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

/** Job 32: a camera profile from a chessboard photo, used in the fisheye panel, then deleted. */
public class CameraCalibTest {

	/** A photo of a 10x7 chessboard (9x6 inner corners) seen at a slant, drawn with OpenCV. */
	static File chessboardPhoto() throws Exception {
		// With 40 px squares and a 60 px white margin, the board image is 7*40+2*60 = 400 rows by
		// 10*40+2*60 = 520 columns.
		int sq = 40, m = 60;
		Mat board = new Mat(7 * sq + 2 * m, 10 * sq + 2 * m, CvType.CV_8UC3, new Scalar(255, 255, 255));
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 10; x++) {
				// Squares where x+y is even are black, so the top-left square is black and colours
				// alternate. Thickness -1 fills the rectangle, and the end point minus one keeps
				// neighbouring squares from sharing a pixel column or row.
				if ((x + y) % 2 == 0) {
					Imgproc.rectangle(board, new Point(m + x * sq, m + y * sq), new Point(m + (x + 1) * sq - 1, m + (y + 1) * sq - 1),
							new Scalar(0, 0, 0), -1);
				}
			}
		}
		double w = board.cols(), h = board.rows();
		// Moves the four image corners inward by different amounts, so the board looks slanted
		// rather than flat.
		Mat persp = Imgproc.getPerspectiveTransform(new MatOfPoint2f(new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)),
				new MatOfPoint2f(new Point(30, 20), new Point(w - 10, 50), new Point(w - 40, h - 30), new Point(5, h - 5)));
		Mat photo = new Mat();
		// The output keeps the board's size, and corners left uncovered by the warp are filled
		// with white so no dark border is mistaken for squares.
		Imgproc.warpPerspective(board, photo, persp, board.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
		File f = new File(SettingsTestKit.dir(), "chessboard.png");
		Imgcodecs.imwrite(f.getAbsolutePath(), photo);
		return f;
	}

	/** Drops the file on the main scene, as a drag from the desktop would. */
	static void drop(File f) throws Exception {
		TestApp.onFx(() -> {
			// A drag event needs a dragboard that holds content, so one is built over a local
			// clipboard and given the file list.
			Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			ClipboardContent cc = new ClipboardContent();
			cc.putFiles(Collections.singletonList(f));
			db.setContent(cc);
			// The drop lands at scene point 10,10 with COPY mode, as a drop from the desktop
			// would.
			TestApp.rootScene().getRoot().fireEvent(
					new DragEvent(DragEvent.DRAG_DROPPED, db, 10, 10, 10, 10, TransferMode.COPY, null, null, null));
			return null;
		});
	}

	static CameraCalib openCalib(FilterPanelFishEye fp) throws Exception {
		TestApp.onFx(() -> {
			fp.fxHandleBtnCamera();
			return null;
		});
		// The dialog shows up later on the FX thread, so it is polled for instead of read at once.
		return waitFor(() -> dialog(CameraCalib.class));
	}

	@Test
	public void photoWithoutChessboardReportsError() throws Exception {
		Job j = SettingsTestKit.importJobs(SettingsTestKit.photo("calib-job1.jpg", 320, 240)).get(0);
		CopyPasteUndoTest.openInEditor(j);
		CameraCalib cc = openCalib(TestApp.rootScene().getActiveEditor().getFiltersPanel().fpFisheye);
		drop(SettingsTestKit.photo("calib-nochess.jpg", 640, 480));
		AlertDialog err = waitFor(() -> dialog(AlertDialog.class));
		TestApp.onFx(() -> {
			// The message must be the text of the label resource ccaliberrorm.
			assertEquals(org.op.tools.app.JavaApplication.getLabel("ccaliberrorm"), err.fxLblMessage.getText());
			err.fxHandleBtnOk();
			assertNull(cc.fxImgAfter.getImage());
			// With no calibration result there is nothing to store, so no name is asked; the check
			// right after this block depends on that.
			cc.fxHandleBtnSave(); // nothing to save: no name is asked
			return null;
		});
		assertNull(dialog(InputDialog.class));
		TestApp.onFx(() -> {
			cc.fxHandleBtnClose();
			return null;
		});
	}

	@Test
	public void chessboardGivesProfileUsedInFisheyePanelThenDeleted() throws Exception {
		IContext ctx = TestApp.app().getContext();
		Job j = SettingsTestKit.importJobs(SettingsTestKit.photo("calib-job2.jpg", 320, 240)).get(0);
		CopyPasteUndoTest.openInEditor(j);
		FilterPanelFishEye fp = TestApp.rootScene().getActiveEditor().getFiltersPanel().fpFisheye;
		CameraCalib cc = openCalib(fp);
		drop(chessboardPhoto());
		// Calibration finishes in the background, and its corrected image appearing marks the end.
		waitFor(() -> TestApp.onFx(() -> cc.fxImgAfter.getImage() != null));
		// One reprojection error is kept per calibrated view, and the drawn photo is a single
		// view.
		assertEquals("a real calibration of one view, not the stand-in", 1, cc.calibData.reprojErrs.size());
		TestApp.onFx(() -> {
			cc.fxHandleBtnSave();
			return null;
		});
		InputDialog in = waitFor(() -> dialog(InputDialog.class));
		TestApp.onFx(() -> {
			// The name goes into the first text field found in the dialog's grid.
			in.fxGrid.getChildren().stream().filter(n -> n instanceof TextField).map(n -> (TextField) n).findFirst().get()
					.setText("Test cam");
			in.fxHandleBtnOk();
			return null;
		});
		AlertDialog saved = waitFor(() -> dialog(AlertDialog.class));
		TestApp.onFx(() -> {
			saved.fxHandleBtnOk();
			return null;
		});
		assertTrue(new UserCameras(ctx).loadCameraNames().contains("Test cam"));
		assertTrue(CameraLibrary.getInstance(ctx).getCameraByDisplayName("Test cam").getCalibData() != null);

		// the fisheye panel lists the new profile and the job takes it
		TestApp.onFx(() -> {
			assertTrue(fp.fxFisheyeCbCamera.getItems().contains("Test cam"));
			fp.fxFisheyeCbCamera.getSelectionModel().select("Test cam");
			return null;
		});
		// The panel hands the chosen camera to the job asynchronously, so the job is polled until
		// it holds it.
		waitFor(() -> j.getJobParts().getFisheye().getCamera() != null
				&& "Test cam".equals(j.getJobParts().getFisheye().getCamera().getDisplayName()));

		CameraCalib cc2 = openCalib(fp);
		TestApp.onFx(() -> {
			// Filtering on the name ignores the other profiles in the list, and a single match
			// shows the save made no duplicate.
			assertEquals(Arrays.asList("Test cam"), cc2.fxLstCameras.getItems().filtered(n -> n.equals("Test cam")));
			cc2.fxLstCameras.getSelectionModel().select("Test cam");
			cc2.fxHandleBtnDeleteCam();
			return null;
		});
		// Deleting first asks for confirmation in an alert.
		AlertDialog yes = waitFor(() -> dialog(AlertDialog.class));
		TestApp.onFx(() -> {
			yes.fxHandleBtnOk();
			return null;
		});
		waitFor(() -> TestApp.onFx(() -> !cc2.fxLstCameras.getItems().contains("Test cam")));
		assertFalse(new UserCameras(ctx).loadCameraNames().contains("Test cam"));
		assertNull(CameraLibrary.getInstance(ctx).getCameraByDisplayName("Test cam"));
		TestApp.onFx(() -> {
			cc2.fxHandleBtnClose();
			return null;
		});
	}
}
