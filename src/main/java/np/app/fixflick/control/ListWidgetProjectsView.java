/*
 * A list row for a project: thumbnail, file name, last-use date, and a tooltip with the file name
 * followed by meta info. The edit-files button appears only for file-collection jobs and sends
 * that job to the main scene's folder-based job creation. initialize calls showDetails(null), so
 * rows start empty until a job is shown.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import np.app.fixflick.FxApp;
import np.app.fixflick.apps.ia.RootSceneIa;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.video.job.FileCollectionJob;

public class ListWidgetProjectsView extends ListWidgetJobsView {

	@FXML
	public ImageView	fxImgThumbnail;
	@FXML
	public Label		fxLbFileName;
	@FXML
	public Label		fxLbLastUse;
	@FXML
	public Tooltip		fxTtMeta;
	@FXML
	public Button		fxBtnEditFiles;

	public ListWidgetProjectsView(IContext ctx) {
		super(ctx);
	}

	@FXML
	public void fxHandleBtnEditFiles() {
		// Assumes the running app is FxApp and its main scene is RootSceneIa; the button is
		// visible only when the job is a FileCollectionJob.
		FxApp iaapp = (FxApp) getContext().getApp();
		RootSceneIa rsia = (RootSceneIa) iaapp.getMainStage().getScene();
		rsia.createJobsFromFolder(null, (FileCollectionJob) job);
	}

	@FXML
	public void initialize() {
		showDetails(null);
	}

	@Override
	protected void show() {
		if (job != null) {
			updateThumbnail();
			fxLbFileName.setText(getContext().getTools().fileTools.getFileName(job.getInputFile().getFileName()));
			fxLbLastUse.setText(job.getLastHistoryUseDate());
			fxBtnEditFiles.setVisible(job instanceof FileCollectionJob);
			try {
				new StringTools(getContext());
				new StringTools(getContext());
				// The tooltip is the file name, two breaks, then the meta info; any exception,
				// such as missing meta, leaves it empty.
				fxTtMeta.setText(job.getInputFile().getFileName() +StringTools.BR +StringTools.BR +job.getMeta().getMetaInfo());
			} catch (Exception ex) {
				fxTtMeta.setText(""); //$NON-NLS-1$
			}
		} else {
			// With no job, every field is cleared and the edit button is hidden.
			fxBtnEditFiles.setVisible(false);
			fxImgThumbnail.setImage(null);
			fxLbFileName.setText(""); //$NON-NLS-1$
			fxTtMeta.setText(""); //$NON-NLS-1$
			fxLbLastUse.setText(""); //$NON-NLS-1$
		}

	}

	@Override
	public void updateThumbnail() {
		// Only a still image is shown here, with no mini player; getImage supplies it.
		Image image = getImage();
		fxImgThumbnail.setImage(image);
	}

}
