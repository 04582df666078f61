/*
 * Dialog for calibrating a camera lens from one image and managing saved camera profiles. An image
 * chosen with the open button or dropped on the main scene is loaded, shrunk to fit CALIB_MAXSIZE
 * and shown. A worker thread then calibrates and undistorts it, and the results come back on the
 * FX thread. calibData holds the latest result, which the save button stores under a name the user
 * enters. While open, the dialog takes over drag and drop from the main RootScene and hands it
 * back on close; setParent must be called before the open button is used.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.usercalib.UserCameras;
import np.app.fixflick.web.CameraSubmitter;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.IDragDropEventHandler;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterUndistort;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CameraCalib extends PseudoModalDialog2 implements IDragDropEventHandler {

	// maximum width or height of a calibration image in pixels
	private static final int CALIB_MAXSIZE = 1000;

	@FXML public VBox fxVbTab1;
	@FXML public HBox fxHboxOverlay;

	@FXML public ListView<String> fxLstCameras;
	/**
	 * Backing list of fxLstCameras, refilled from saved profiles by loadCams.
	 */
	ObservableList<String> lstCameras = FXCollections.observableArrayList();

	@FXML public Label fxLabelLoaded;
	@FXML public Label fxLabelCorrected;

	@FXML public ImageView fxImgBefore;
	@FXML public ImageView fxImgAfter;
	
	/**
	 * Latest finished calibration; reset to null when a new image is loaded, so save does nothing
	 * until the worker stores a result.
	 */
	CalibData calibData = null;
	// image of the most recent calibration request, read and written on the FX thread
	private Mat calibMat = null;
	
	protected final CvTools cvt;
	/**
	 * Set by setParent; its window owns the file chooser.
	 */
	private RootScene rootScene;

	public CameraCalib(IContext ctx) {
		super(ctx);
		cvt = CvTools.getInstance(ctx);
	}

	/**
	 * Takes ownership of mat, which the worker releases when done whether calibration succeeds or
	 * fails. Recording it in calibMat lets a later call supersede this one.
	 */
	private void calcCalibration(final Mat mat) {
	
		calibMat = mat;
		FxTools.getInstance(getContext()).runInWorker(new Runnable() {
			public void run() {
				Mat out = null;
				try {
					final CalibData cd = (new Calibrator(getContext())).calibrate(mat);
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							// Only the result for the most recently loaded image is kept.
							if (calibMat == mat) {
								calibData = cd;
							}
						}
					});

					// Undistorts at scale 1.0 using cd, the result just computed, not the
					// calibData field.
					FilterUndistort fud = new FilterUndistort(getContext());
					out = fud.undistort(mat, cd, 1.0);
					// A null stream skips the preview; otherwise the stream is closed once the
					// Image has read it.
					InputStream imageInputStream = cvt.getImageInputStream(out, true);
					if (imageInputStream!=null) {
						final Image img = new Image(imageInputStream);
						imageInputStream.close();

						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								fxLabelCorrected.setVisible(true);
								fxImgAfter.setImage(img);
							}
						});
					}
				}
				catch (Exception ex) {
					// Shows the error and clears the after preview; calibData is left as it was.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							FxDialogs.getInstance(getContext()).error(JavaApplication.getLabel("ccaliberrort"), JavaApplication.getLabel("ccaliberrorm"));
							fxLabelCorrected.setVisible(false);
							fxImgAfter.setImage(null);
						}
					});
				}
				finally {
					// out exists only if undistort returned; mat is released in every case and
					// must not be used once calcCalibration has been called.
					if (out != null) {
						cvt.release(out);
					}
					cvt.release(mat);
				}
			}
		},null);
		
	}

	/**
	 * Clears calibData first so an old result cannot be saved against a new image. If loading
	 * fails, the previous image and the overlay stay as they were.
	 */
	private void calibrate(File file) {
		calibData = null;
		Mat mat = loadCalibFile(file);
		if (mat != null) { 
			fxHboxOverlay.toBack();
			fxHboxOverlay.setVisible(false);
			InputStream imageInputStream = cvt.getImageInputStream(mat, true);
			if (null!=imageInputStream) {
				Image img = new Image(imageInputStream);
				fxImgBefore.setImage(img);
				fxLabelLoaded.setVisible(true);
				calcCalibration(mat);
				// Closed after the Image has consumed it; a failure to close is ignored.
				try {
					imageInputStream.close();
				} catch (IOException e) {}
			}
		}
	}

	@Override
	protected void close() {
		// Hands drag and drop back to the main scene before closing.
		setDragDropHandler(null);
		super.close();
	}

	@Override
	protected void doWhenDialogOpen() {
		// Routes drops on the main scene to handleDragDropped while the dialog is open.
		setDragDropHandler(this);
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	@FXML
	public void fxHandleBtnDeleteCam() {
		final ObservableList<String> selItems = getSelectedCams();
		if (selItems.size()>0) {
			FxDialogs.getInstance(getContext()).yesNo(JavaApplication.getLabel("cdelcamproft"), JavaApplication.getLabel("cdelcamprofm"), new YesNoCancelDialogHandler() {
				@Override
				public void handle(int response) {
					// Only response 1 deletes; the list is then reloaded from storage.
					if (response==1) {
						UserCameras uc = new UserCameras(getContext());
						uc.deleteCameras(selItems);
						loadCams();
					}
				}
			});
		}
	}
	
	@FXML
	public void fxHandleBtnOpen() {
		try {
			FileChooser fileChooser = FileChooserManager.createFileChooser(getContext(), true, false);                
			File file = fileChooser.showOpenDialog(this.rootScene.getWindow());
			// Missing files and directories are ignored.
			if (file!=null&&file.exists()&&!file.isDirectory()) {
				FileChooserManager.saveOpenedDir(getContext(), file, 56);
				calibrate(file);
			}
		}
		catch (Exception ex) {
			log(ex);
		}
	}

	@FXML
	public void fxHandleBtnSave() {
		// Without a finished calibration, the button does nothing.
		if (calibData != null) {
			final String q = JavaApplication.getLabel("csavecamname");
			FxDialogs.getInstance(getContext()).input(JavaApplication.getLabel("csaveprofile"), q, new InputDialogOkHandler(){
				@Override
				public void handleOkResponse(HashMap<String, String> responses) {
					String response = responses.get(q);
					// The handler reads calibData when OK is pressed; an empty or missing name
					// saves nothing.
					if (response!=null&&response.length()>0) {
						new UserCameras(getContext()).saveCamera(response, calibData);
						FxDialogs.getInstance(getContext()).info(JavaApplication.getLabel("csavecamt"), JavaApplication.getLabel("csavecamm"));
					}
				}
			}, 75.0);
			close();
		}
	}
	
	@FXML
	public void fxHandleBtnSubmitCam() {
		final ObservableList<String> selItems = getSelectedCams();
		if (selItems.size()>0) {
			(new CameraSubmitter(getContext())).submit(dialogStage, selItems);
		}
	}

	@FXML
	public void fxHandleHyperlinkChessboard(){
		// Copies the bundled PDF to a temp file that is deleted on JVM exit and opens it; if the
		// copy fails, nothing opens.
		InputStream is = AppFace.get().getResourceAsInputStream("chessboard.pdf");
		File f = (new ResourceLoader(getContext())).saveResourceToTempDir(is, "pdf", getContext().getApp().getAppDesc().folderName);
		if (f!=null) {
			f.deleteOnExit();
			FxBrowser.navigate(getContext(), f.toURI().toString());
		}
	}

	@FXML
	public void fxHandleHyperlinkSample(){
		// Same as the chessboard link, for the bundled sample image.
		InputStream is = AppFace.get().getResourceAsInputStream("sample.jpg");
		File f = (new ResourceLoader(getContext())).saveResourceToTempDir(is, "jpg", getContext().getApp().getAppDesc().folderName);
		if (f!=null) {
			f.deleteOnExit();
			FxBrowser.navigate(getContext(), f.toURI().toString());
		}
	}

	/**
	 * Returns a copy of the selection, so later changes to the list view, such as loadCams
	 * clearing it, do not alter what callers hold.
	 */
	public ObservableList<String> getSelectedCams() {
		ObservableList<String> selItems = fxLstCameras.getSelectionModel().getSelectedItems();
		selItems = FXCollections.observableArrayList(selItems);
		return selItems;
	}

	@Override
	public void handleDragDropped(DragEvent event) {
		try {
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasFiles()) {
				success = true;
				final List<File> draggedFiles = db.getFiles();
				if (draggedFiles!=null&&draggedFiles.size()>0) {

					// run in platform thread
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							calibrate(draggedFiles.get(0));
						}
					});
				}
			}
			event.setDropCompleted(success);
		}
		catch (Exception ex) {
			event.setDropCompleted(false);
		}
		finally {
			event.consume();
		}
	}

	private void initCamList() {
		// Multiple selection lets delete and submit act on several profiles at once.
		fxLstCameras.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		fxLstCameras.setItems(lstCameras);
		loadCams();
	}

	@FXML
	public void initialize() {
		fxLabelLoaded.setVisible(false);
		fxLabelCorrected.setVisible(false);

		initCamList();
		fxHboxOverlay.toFront();
	}

	protected Mat loadCalibFile(File file) {
		// An empty Mat is turned into an exception so it shares the error dialog, which shows the
		// path and message, with other load failures; null is then returned.
		try {
			Mat mat = cvt.loadImage(file.getAbsolutePath());
			if (mat.empty()) {
				throw new Exception("");
			}
			return resizeToReasonableSize(mat);
		}
		catch(Exception ex){
			new StringTools(getContext());			
			FxDialogs.getInstance(getContext()).error(JavaApplication.getLabel("cfilereaderrt"), JavaApplication.getLabel("cfilereaderrm")+file.getAbsolutePath()+StringTools.BR+ex.getMessage());
			return null;
		}
	}

	private void loadCams() {
		UserCameras uc = new UserCameras(getContext());
		List<String> camNames = uc.loadCameraNames();
		lstCameras.clear();
		lstCameras.addAll(camNames);
	}

	/**
	 * Halves both sides until neither exceeds CALIB_MAXSIZE, releasing each replaced Mat. For
	 * example, 4000x3000 becomes 2000x1500 and then 1000x750.
	 */
	private Mat resizeToReasonableSize(Mat mat) {
		while (mat.width()>CALIB_MAXSIZE || mat.height()>CALIB_MAXSIZE) {
			Mat mat1 = cvt.resize(mat, new Size(mat.width()/2, mat.height()/2));
			cvt.release(mat);
			mat = mat1;
		}
		return mat;
	}

	private void setDragDropHandler(IDragDropEventHandler hdlr) {
		// The main stage's scene is cast to RootScene; any failure is only logged and leaves drop
		// handling unchanged.
		try {
			RootScene rs = (RootScene) ((FxApp)(getContext().getApp())).getMainStage().getScene();
			rs.setDragDropHandleOverride(hdlr);
		}
		catch (Exception ex) {
			log(ex);
		}
	}

	public void setParent(RootScene rootScene) {
		this.rootScene = rootScene;
	}

}
