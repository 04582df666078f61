/*
 * Drives the export controls of the main scene: it holds the chosen output folder, keeps the Start
 * and Merge buttons in step with the current job selection, and hands the selected jobs to
 * ExportPaneJobProcessor when either button is pressed. The processor calls back into getOutFolder
 * at the moment export begins, which rechecks the folder and may prompt for a new one.
 * setRootScene must be called before the buttons are used, since both handlers read the jobs from
 * it.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.video.job.Job;

//=============================================================================
public class ExportPane extends ContextOwner implements ExportPaneJobProcessor.IFolderGetter {

	//=========================================================================
	static final String ID_VALRESTORE_OUTFOLDER = "jobspane.txtOutputFolder";

	@FXML public VBox fxVbox;

	
	//=========================================================================
	/**
	 * Main scene which contain this export-pane.
	 */
	private RootScene rootScene;
		
	@FXML public Button fxBtnStart;
	@FXML public Button fxBtnMerge;
	
	@FXML public Button fxBtnOutFolder;

	
	//=========================================================================
	//=============================================================================
	private String outFolder;

	
	//=========================================================================
	public ExportPane(IContext ctx) { super(ctx); }

	
	//=========================================================================
	private void browserForOutFolder() {
		DirectoryChooser dc=new DirectoryChooser();
		// The chooser always opens at the user directory rather than the current output folder; a
		// cancelled chooser returns null and leaves outFolder and the stored option untouched.
		dc.setInitialDirectory(new File(getContext().getTools().osTools.getUserDir()));

		File f=dc.showDialog(((FxApp) getContext().getApp()).getMainStage());
		if (f != null) {
			outFolder = f.getAbsoluteFile().toString();
			// Storing the choice lets initialize restore it on the next start when files-list
			// restoring is enabled.
			AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_OUT_FOLDER, outFolder);
			
			updateOutFolderButtonText();
		}
	}

	
	//=========================================================================
	@FXML public void fxHandleBtnBrowse(MouseEvent me) {
		try {
			// Primary click picks a folder; secondary click opens the current folder in the system
			// browser, only when one is set.
			if (me.getButton() == MouseButton.PRIMARY)
				browserForOutFolder();			
			else if (me.getButton() == MouseButton.SECONDARY) {
				if ((outFolder != null) && (outFolder.length() > 0))
					FxBrowser.navigate(getContext(), new File(outFolder).toURI().toString());
			}
			
		} catch (Exception ex) {
			log(ex);
		}
	}

	
	//=========================================================================
	@FXML public void fxHandleBtnMerge() {
		ObservableList<Job> allJobs=rootScene.getAllJobs();
		ObservableList<Job> selectedJobs=rootScene.getSelectedJobs();			

		// Merged exports never remove finished jobs from the list, and the processor shows a merge
		// settings dialog before anything runs.
		new ExportPaneJobProcessor(getContext()).processJobsMerged(allJobs, selectedJobs, false, rootScene, fxBtnMerge, this);		
	}
	
	
	//=========================================================================
	@FXML public void fxHandleBtnStart() {
		ObservableList<Job> allJobs=rootScene.getAllJobs();
		ObservableList<Job> selectedJobs=rootScene.getSelectedJobs();			
	
		new ExportPaneJobProcessor(getContext()).processJobs(allJobs, selectedJobs, false, null, rootScene, this);
	}
	

	//=========================================================================
	@Override public String getOutFolder() {
		
		if (!getContext().getTools().fileTools.canWriteToFolder(outFolder)) //remove folder if not writeable
			outFolder="";
	
			// An empty folder brings up an information dialog and then the chooser; if the user
			// cancels, the empty string is returned and the processor's own writability check
			// stops the export.
			if ((outFolder.length() == 0)) {
				FxDialogs.getInstance(getContext()).info(JavaApplication.getLabel("cnooutfldrt"), JavaApplication.getLabel("cnooutfldrm"));
				browserForOutFolder();
			}
		
		return outFolder;
	}
	
	
	//=========================================================================
	@FXML public void initialize() {
		// When the restorefileslist property is false, any stored folder is ignored and the button
		// shows the default label.
		boolean restorelist=((FxApp) getContext().getApp()).getPropertyBool("restorefileslist");

		if (restorelist) {			
			String stored=AppOptionsStore.getInstance(getContext())
					.getOption(AppOptionsStore.OPT_OUT_FOLDER);
			if (null != stored)
				outFolder = stored; 
			else
				outFolder = "";
		}

		if (restorelist) 
			updateOutFolderButtonText();
		else {
			fxBtnOutFolder.setText(JavaApplication.getLabel("saveto"));
			outFolder="";
		}
	}

	
	//=========================================================================
	public void setRootScene(RootScene mainScene) {
		rootScene=mainScene;
	}
	
	
	//=========================================================================
	private void updateMergeButton(ObservableList<Job> selected) {
		if (null==fxBtnMerge)
			return;
		
		int size=0;
		
		// A null selection counts as zero jobs and disables Merge.
		if (null!=selected)
			size=selected.size();

		// Merging needs at least two jobs; for example, three selected jobs enable the button with
		// the merge label followed by " (3)".
		if (size<2) {
			fxBtnMerge.setText(JavaApplication.getLabel("merge"));
			fxBtnMerge.setDisable(true);
		}
		else {
			fxBtnMerge.setText(JavaApplication.getLabel("merge")+" ("+size+")");
			fxBtnMerge.setDisable(false);
		}
	}


	//=========================================================================
	private void updateOutFolderButtonText() {
		if (null==fxBtnOutFolder)
			return;
		
		File fldr = new File(outFolder);
		if (fldr.isDirectory() && fldr.canWrite()) {// Check before setting path of control from restored value.
			fxBtnOutFolder.setText(outFolder);
		} 
		else {
			fxBtnOutFolder.setText(JavaApplication.getLabel("saveto"));
			// Clearing the field makes getOutFolder prompt for a folder at the next export.
			outFolder = "";
		}
	}
	
	
	//=========================================================================
	public void updateSelectedItems(ObservableList<Job> lst) {
		// Start is updated before Merge; any exception is swallowed, and one thrown by the Start
		// update skips the Merge update.
		try {
			updateStartButton(lst);
			updateMergeButton(lst);
			
		} catch (Exception ex) {
			//Ignore
		} 
	}

	
	//=========================================================================
	private void updateStartButton(ObservableList<Job> selected) {
		if (null==fxBtnStart)
			return;
		
		int size=0;

		if (null!=selected)
			size=selected.size();

		// Start needs at least one selected job, where Merge needs two.
		if (size==0) {
			fxBtnStart.setText(JavaApplication.getLabel("start"));
			fxBtnStart.setDisable(true);
		}
		else {
			fxBtnStart.setText(JavaApplication.getLabel("start")+" ("+size+")");
			fxBtnStart.setDisable(false);
		}
	}	
	
}
//=============================================================================
