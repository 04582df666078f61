/*
 * Scene variant that loads the RootPaneIa pane and sends a drop of exactly one folder to a folder
 * import dialog, while other drops go through the parent's progress-dialog import.
 */
package np.app.fixflick.apps.ia;

import java.io.File;
import java.util.List;

import javafx.scene.Parent;

import np.app.fixflick.apps.ec.RootSceneEcg;
import np.app.fixflick.control.ImportFolderDialog;

import org.op.tools.app.IContext;
import org.op.video.job.FileCollectionJob;

public class RootSceneIa extends RootSceneEcg {

	public RootSceneIa(IContext ctx, Parent parent) {
		super(ctx, parent);
	}

	public void createJobs(List<File> draggedFiles) {
		boolean isSingleFolder = (draggedFiles!=null&&draggedFiles.size()==1&&draggedFiles.get(0)!=null&&draggedFiles.get(0).isDirectory());
		
		if (isSingleFolder) {
			createJobsFromFolder(draggedFiles.get(0), null);
		}
		else {
			super.createJobs(draggedFiles);
		}
	}

	public void createJobsFromFolder(File f, FileCollectionJob existingJob) {
		// && binds tighter than ||, so a non-null existingJob opens the dialog even when f is null
		// or missing.
		if (f!=null&&f.exists()&&f.isDirectory()||existingJob!=null) {
			ImportFolderDialog.show(getContext(), existingJob, f, rp);
		}
	}

	protected String getRootPaneFxmlId() {
		return "RootPaneIa";
	}

}
