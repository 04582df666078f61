/*
 * Shows a dialog listing job files that could not be imported. Callers pass one name or a list;
 * showIfNeeded ignores a null or empty list, and otherwise, on the JavaFX application thread,
 * loads the dialog's FXML, takes its controller, fills the observable list that the list view
 * displays, and shows the dialog. On macOS, init may also open a fixed web page, depending on the
 * app's edition property.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;

public class JobImportErrorDialog extends PseudoModalDialog {

	public static void show(String filename, IContext ctx) {
		List<String> corruptFiles = new ArrayList<String>();
		corruptFiles.add(filename);
		showIfNeeded(corruptFiles, ctx);
	}

	public static void showIfNeeded(final List<String> corruptFiles, final IContext ctx) {
		// A null or empty list shows nothing. The list is read only later, when the FX thread runs
		// the task, so it should not change after this call.
		if (corruptFiles != null && corruptFiles.size() > 0) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					FxRootControl fxrc = FxTools.getInstance(ctx).load(AppFace.get().getFxml("JobImportErrorDialog"));
					JobImportErrorDialog jied = (JobImportErrorDialog) fxrc.controller;
					jied.setJobErrorList(corruptFiles);
					jied.show(fxrc, JavaApplication.getLabel("notimported"), false);
				}
			});
		}
	}

	@FXML
	public ListView<String> fxLstError;

	ObservableList<String> lstErrorJobs = FXCollections.observableArrayList();

	public JobImportErrorDialog(IContext ctx) {
		super(ctx);
	}

	@FXML
	public void fxHandleBtnOk() {
		close();
	}

	@Override
	protected void init() {
		showSteamMacNotification();
	}

	@FXML
	public void initialize() {
		fxLstError.setItems(lstErrorJobs);
	}

	@Override
	protected boolean isPreventCloseApp() {
		return false;
	}

	/**
	 * Replaces any earlier entries. fxLstError displays lstErrorJobs, so the view updates with no
	 * further call.
	 */
	public void setJobErrorList(List<String> corruptFiles) {
		lstErrorJobs.clear();
		lstErrorJobs.addAll(corruptFiles);
	}

	private void showSteamMacNotification() {
		if (getContext().getTools().osTools.isOsMac()) {
			// String.valueOf turns a missing (null) property into the text "null", so trim and the
			// comparison below never throw.
			String edition = String.valueOf(((FxApp) getContext().getApp()).getPropertyString("edition")).trim();
			if (edition.equalsIgnoreCase("steam")) {
				FxBrowser.navigate(getContext(), "http://steamcommunity.com/games/364240/announcements/detail/585867365797558360");
			}
		}
	}
}
