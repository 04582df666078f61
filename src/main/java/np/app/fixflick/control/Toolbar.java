/*
 * Controls the main toolbar, whose buttons are wired from FXML to the handler methods below.
 * Opening files hands the name-sorted selection to the root scene, which creates jobs from it.
 * Copy, paste and reset work on jobs supplied by the data provider and then refresh the active
 * editor, so setDataProvider must be called before those buttons are used. On initialize, the code
 * may fetch the latest version string on a worker thread and post the result back to the FX
 * thread. The license box is rebuilt whenever the option store notifies its observers.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.web.LinkSocial;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.tools.fx.dialogs.NewVersionDialog;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.misc.ListTools;
import org.op.tools.observers.Delegs;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.Job;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.op.video.meta.FileMetaReader;

public class Toolbar extends ContextOwner {
	protected RootScene rootScene = null;

	@FXML
	public Control fxSep2;
	@FXML
	public Hyperlink fxHypNewerVersion;
	@FXML
	public Button fxBtnOpen;
	@FXML
	public Button fxBtnSettings;
	@FXML
	public Button fxBtnMail;
	@FXML
	public Button fxBtnRating;

	@FXML
	public Button fxBtnCopy;
	@FXML
	public Button fxBtnPaste;

	@FXML
	public Button fxBtnReset;
	@FXML
	public Button fxBtnAbout;

	@FXML
	public HBox fxHBoxButtons;

	@FXML
	public HBox fxHbLicense;

	/**
	 * Chooses between the multi-select dialog and the single-file dialog in openFile; defaults to
	 * multi-select.
	 */
	private boolean isOpenMultiple = true;
	/**
	 * Resolved once at construction; setFxmlSettings replaces it, which changes the dialog the
	 * settings button loads.
	 */
	private String fxmlSettings = AppFace.get().getFxml("Settings");
	protected IToolbarDataProvider dataProv = null;

	/**
	 * Stays empty until checkNewerVersion accepts a remote version on the FX thread; the
	 * newer-version dialog shows this value.
	 */
	private String newAvailableVersion = "";

	public Toolbar(IContext context) {
		super(context);

		// Re-runs checkLicense on every notification from the option store, so the license box
		// follows option changes.
		AppOptionsStore.getInstance(context).addObserver(0, new Delegs.VoidObserver() {
			public void invoke() {
				checkLicense();
			}
		});
	}

	public void checkLicense() {
		// A fresh LicenseCheckUi is built on each call and renders into fxHbLicense.
		new LicenseCheckUi(getContext()).checkLicense(fxHbLicense);
	}

	protected void checkNewerVersion() {
		// The HTTP request runs off the FX thread; every change to nodes is posted back through
		// Platform.runLater, since JavaFX nodes may only be touched on the application thread.
		FxTools.getInstance(getContext()).runInWorker(new Runnable() {
			@Override
			public void run() {
				// String.valueOf turns a missing property into the text "null", which is then
				// skipped just like an explicit "false".
				String propNewVersionUrl = String
						.valueOf(((FxApp) getContext().getApp()).getPropertyString("checknewversion")).trim();
				if ("null".equals(propNewVersionUrl) || "false".equals(propNewVersionUrl)) {
					return;
				}

				final HttpRequestHelper rh = new HttpRequestHelper(getContext());
				final String version = rh.executeGetRequest(propNewVersionUrl);

				Platform.runLater(new Runnable() {
					public void run() {
						// A null response leaves the hyperlink exactly as it was.
						if (version != null) {
							String versionT = version.trim();
							// The response counts as a version only if it does not start with "<"
							// (such as an HTML page), is shorter than 20 characters and differs
							// from the running appVersion. For example, "2.1" against "2.0" shows
							// the link, while an equal string hides it.
							if (!versionT.startsWith("<") && versionT.length() < 20
									&& !versionT.equals(((FxApp) getContext().getApp()).getAppDesc().appVersion)) {
								newAvailableVersion = versionT;
								fxHypNewerVersion.setVisible(true);
								fxHypNewerVersion.setText(JavaApplication.getLabel("cnewversion"));
							} else {
								fxHypNewerVersion.setText("");
								fxHypNewerVersion.setVisible(false);
							}
						}
					}
				});
			}
		}, null);
	}

	@FXML
	public void fxHandleBtnAbout() {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml");
		AboutDialogPdf ad = ((AboutDialogPdf) fxrc.controller);

		ad.setLicenseCheck(new FxLicenseCheck(getContext()));
		String appVersion = getContext().getApp().getFullVersionInfo();
		ad.setVersion(appVersion);
		ad.setWeblinks(getContext().getApp().getWebLinks());

		ad.setEulaPdfPath(JavaApplication.getLabel("eulapath"));
		ad.setManualPdfPath(JavaApplication.getLabel("manpath"));
		ad.fxImg.getScene();
		ad.show(fxrc, JavaApplication.getLabel("about"), true);
	}

	@FXML
	public void fxHandleBtnCopy() {
		try {
			// Opens the copy dialog for the one job the provider picks, passing its parts, output
			// settings and whether its input is an image; any exception is logged.
			org.op.video.job.Job selectedJ = dataProv.getSelectedJobForCopy();

			FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("FiltersCopy"));
			FiltersCopy s = (FiltersCopy) fxrc.controller;

			s.setJob(selectedJ, selectedJ.getJobParts(), selectedJ.getOutputSettings(),
					selectedJ.getInputFile().isImage());
			s.show(fxrc, JavaApplication.getLabel("copy"), true);
		} catch (Exception ex) {
			log(ex);
		}
	}

	@FXML
	public void fxHandleBtnForum() {
		String urlForum = getContext().getApp().getPropertyString("forum");
		// Navigates only when the forum property is non-empty.
		if (!getContext().getTools().stringTools.isEmpty(urlForum)) {
			FxBrowser.navigate(getContext(), urlForum);
		}
	}

	@FXML
	public void fxHandleBtnMail() {
		new ContactUs(getContext()).contact(getStage());
	}

	@FXML
	public void fxHandleBtnOpen() {
		openFile();
	}

	protected void openFile() {
		try {
			FileChooser fileChooser = FileChooserManager.createFileChooser(getContext(), FileMetaReader.ALLOWPHOTO,
					FileMetaReader.ALLOWVIDEO);

			// Starts empty, so single mode adds a file only when one was chosen; multi mode
			// replaces the list with the dialog's result.
			List<File> list = new ArrayList<File>();
			if (isOpenMultiple) {
				list = fileChooser.showOpenMultipleDialog(getWindow());
			} else {
				File f = fileChooser.showOpenDialog(getWindow());
				if (f != null) {
					list.add(f);
				}
			}

			if (!ListTools.isEmptyList(list)) {
				// Remembers the folder of the first chosen file for the next chooser.
				FileChooserManager.saveOpenedDir(getContext(), list.get(0), 56);

				// Sorts a copy, so jobs are always created in name order, whatever order the
				// dialog returned.
				List<File> list2 = new ArrayList<File>();
				list2.addAll(list);
				getContext().getTools().fileTools.sortByName(list2);

				rootScene.createJobs(list2);
			}
		} catch (Exception ex) {
			log(ex);
		}
	}

	@FXML
	public void fxHandleBtnPaste() {
		try {
			// Applies the UI clipboard to each selected job's parts and output settings. The
			// editor is refreshed once after the loop; exceptions are printed rather than logged.
			List<org.op.video.job.Job> selectedJms = dataProv.getSelectedJobsForPasteReset();
			for (org.op.video.job.Job jm : selectedJms) {
				org.op.video.job.Job j = jm;
				SettingsClipboard.getInstance(SettingsClipboard.ID_UI).pasteSettings(j.getJobParts(),
						j.getOutputSettings(), j);
			}

			updateEditor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@FXML
	public void fxHandleBtnRate() {
		try {
			FxBrowser.navigate(getContext(),
					String.valueOf(((FxApp) getContext().getApp()).getPropertyString("reviewlink")));
		} catch (Exception ex) {
			log(ex);
		}
	}

	@FXML
	public void fxHandleBtnRedo() {
		try {
			// Undo and redo failures are logged.
			getContext().getApp().getUndoRedo().redo();
		} catch (Exception e) {
			log(e);
		}
	}

	@FXML
	public void fxHandleBtnReset() {
		try {
			// The order matters for each job: parts and output settings are cleared and
			// interlacing is turned off first, and only then are the defaults applied, so the
			// reset does not wipe them out.
			List<org.op.video.job.Job> selectedJms = dataProv.getSelectedJobsForPasteReset();
			for (org.op.video.job.Job jm : selectedJms) {
				jm.getJobParts().reset();
				jm.getOutputSettings().reset();
				jm.setInterlaced(false);
				getDefaultOptions().setDefaultOptions(jm, true);
			}

			updateEditor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@FXML
	public void fxHandleBtnSettings() {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxmlSettings);
		PseudoModalDialog2 s = (PseudoModalDialog2) fxrc.controller;
		s.show(fxrc, JavaApplication.getLabel("cset"), true);
	}

	@FXML
	public void fxHandleBtnSocial() {
		LinkSocial.navigate(getContext());
	}

	@FXML
	public void fxHandleBtnUndo() {
		try {
			getContext().getApp().getUndoRedo().undo();
		} catch (Exception e) {
			log(e);
		}
	}

	@FXML
	public void fxHandleHypNewerVersion() {
		FxRootControl fxrc = FxTools.getInstance(getContext())
				.load("/org/op/tools/fx/dialogs/NewVersionDialog.fxml");
		NewVersionDialog nvd = ((NewVersionDialog) fxrc.controller);
		nvd.setData(newAvailableVersion);
		nvd.show(fxrc, JavaApplication.getLabel("cnewversion"), true);
	}

	/**
	 * Returns a new instance on each call; subclasses can override it to supply other defaults for
	 * reset.
	 */
	protected JobDefaultOptions getDefaultOptions() {
		return new JobDefaultOptions();
	}

	/**
	 * Uses the root scene's stage when one has been set, otherwise the application's main stage.
	 */
	private Stage getStage() {
		if (rootScene != null) {
			return rootScene.getStage();
		} else {
			return ((FxApp) getContext().getApp()).getMainStage();
		}
	}

	/**
	 * Uses the same preference as getStage, so dialogs attach to the root scene's window when one
	 * exists.
	 */
	private Window getWindow() {
		if (rootScene != null) {
			return rootScene.getWindow();
		} else {
			return getStage();
		}
	}

	@FXML
	public void initialize() {
		// Starts the version check only when the property is non-empty and not "null" in any
		// letter case; checkNewerVersion itself also skips "false".
		String propNewVersionUrl = String
				.valueOf(((FxApp) getContext().getApp()).getPropertyString("checknewversion")).trim();
		if (propNewVersionUrl.length() > 0 && !propNewVersionUrl.equalsIgnoreCase("null")) {
			checkNewerVersion(); // async op
		}

		fxBtnOpen.setVisible(true);
		String reviewlink = String.valueOf(((FxApp) getContext().getApp()).getPropertyString("reviewlink"));
		// Without a review link, the rating button is removed from the button row. Otherwise its
		// icon is loaded from the reviewicon resource and sized to 16.
		if (reviewlink.length() == 0 || reviewlink.equals("null")) {
			fxHBoxButtons.getChildren().remove(fxBtnRating);
		} else {
			Image imgRating = new Image(
					AppFace.get().getImageResource(((FxApp) getContext().getApp()).getPropertyString("reviewicon"))
							.toExternalForm());
			ImageView iv = FxTools.getInstance(getContext()).getImageView(imgRating, 16.0);
			fxBtnRating.setGraphic(iv);
		}
	}

	public void setDataProvider(IToolbarDataProvider dataProv) {
		this.dataProv = dataProv;
	}

	public void setFxmlSettings(String fxmlSettings) {
		this.fxmlSettings = fxmlSettings;
	}

	public void setOpenMultipleFiles(boolean isOpenMultiple) {
		this.isOpenMultiple = isOpenMultiple;
	}

	public void setRootScene(RootScene root) {
		this.rootScene = root;
	}

	private void updateEditor() {
		// Does nothing without an active editor. Otherwise it pulls the job's values into the
		// filter panel and redraws the current frame with the updated filters.
		IEditor editor = dataProv.getActiveEditor();
		if (editor != null) {
			editor.getFiltersPanel().updateUiFromJob();
			editor.updateFilterCacheAndShowCurrentFrame();
		}
	}

	public void updateSelectedItems(ObservableList<org.op.video.job.Job> allSels) {
		try {
			// A null selection counts as none, as in ExportPane.
			int selnr = (allSels == null) ? 0 : allSels.size();

			// Copy needs exactly one job, reset needs at least one, and paste also needs a stored
			// copy. For example, three selected jobs with an empty clipboard leave only reset
			// enabled.
			fxBtnCopy.setDisable(selnr != 1);
			fxBtnReset.setDisable(selnr == 0);
			fxBtnPaste.setDisable(selnr == 0
					|| !SettingsClipboard.getInstance(SettingsClipboard.ID_UI).hasCopy());
		} catch (Exception e) {
		}
	}

}
