/*
 * Shows the dialog that follows an export: a link to the output location and, only when the app
 * runs as a Lightroom plugin, an option to import the exported files into Lightroom when OK is
 * pressed. setData must be called with the export's results before the dialog is used, and the
 * checkbox is bound to a stored value under its own key.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;

import np.app.fixflick.FxApp;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.PseudoModalDialog;

//=============================================================================
public class ExportFinishedDialog extends PseudoModalDialog {

	//=========================================================================
	@FXML public Hyperlink fxHyLink;
	@FXML public CheckBox fxChkLrImport;

	//=========================================================================
	protected List<File> exportedFiles = new ArrayList<>();
	/**
	 * Set once the files are handed to LightroomBridge, so a second OK press or call imports
	 * nothing again.
	 */
	private boolean filesSent=false;
	
	
	//=========================================================================
	public ExportFinishedDialog(IContext ctx) { super(ctx); }

	
	//=========================================================================
	@FXML public void fxHandleBtnOk() {
		sendFilesToLightroom();
		close();
	}

	
	//=========================================================================
	@FXML public void fxHandleHyperlink() {
		try {
			// The link text is a plain filesystem path, so it is turned into a file URI before
			// being opened; any failure is only logged.
			FxBrowser.navigate(getContext(), new File(fxHyLink.getText()).toURI().toString());
			
		} catch (Exception ex) {
			log(ex);
		}
	};	

	
	//=========================================================================
	@Override protected void init() { }

	
	//=========================================================================
	@FXML public void initialize() {
		ValueRestore vs=ValueRestore.getInstance(getContext());
		vs.bind(fxChkLrImport, "fxChkLrImport");		
	}

	
	//=========================================================================
	@Override protected boolean isPreventCloseApp() { return false; }


	//=========================================================================
	protected void sendFilesToLightroom() {
		if (filesSent)
			return;
		
		// An invisible checkbox counts as not selected, so a remembered checked state has no
		// effect outside plugin mode.
		if (fxChkLrImport.isVisible() &&
				fxChkLrImport.isSelected()) {
			
			filesSent=true;
			LightroomBridge lb=new LightroomBridge(getContext());
			lb.importFilesInLightroom(exportedFiles);
		}				
	}
	
	//Sets the files that were exported from the last export operation
	public void setData(String linkPath, List<File> exportedFiles) {
		this.exportedFiles=exportedFiles;
		
		// An explicit link path wins; otherwise the first exported file's absolute path is shown,
		// and with neither the link keeps its earlier text.
		if (linkPath!=null)
			fxHyLink.setText(linkPath);
		else if (exportedFiles.size()>0)
			fxHyLink.setText(exportedFiles.get(0).getAbsolutePath());

		//Show send-to-lightroom option only if we are running as LR plugin
		fxChkLrImport.setVisible(((FxApp) getContext().getApp()).isLightroomPlugin());
	}
	
}
//=============================================================================
