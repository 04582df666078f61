/*
 * Output panel that shows one of two export panels, chosen by whether the job's animate part is
 * enabled. load builds it from FXML, lets its root box grow vertically and attaches the icon
 * editor. setModel and both update methods rebuild the root box's single child on the UI thread.
 * The two export panels are loaded on first use and reused afterwards.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.IconEditor;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

public class OutPanelIconAnimator extends OutPanelBase {

	public static OutPanelIconAnimator load(IconEditor editor, String fxml) {
		IContext ctx = editor.getContext();
		FxRootControl fxrc = FxTools.getInstance(ctx).load(fxml);
		OutPanelIconAnimator controller = (OutPanelIconAnimator) fxrc.controller;
		// Vertical grow ALWAYS plus an unbounded max height let the root fill any spare height in
		// a VBox parent.
		VBox.setVgrow(controller.fxVbRoot, Priority.ALWAYS);
		controller.fxVbRoot.setMaxHeight(Double.MAX_VALUE);
		// The editor must be set before the first setModel, because getExportPanel passes it when
		// loading the export panels.
		controller.setEditor(editor);
		return controller;
	}

	IconEditor editor = null;
	ExportPanelSingle expPanelSingle = null;
	ExportPanelAnimation expPanelAnimation = null;

	@FXML
	public VBox fxVbRoot;

	public OutPanelIconAnimator(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void enableControls() {
	}

	private Pane getExportPanel() {
		// Both panels are loaded together the first time and then reused, so toggling animation
		// only swaps which existing pane is shown.
		if (expPanelAnimation == null || expPanelSingle == null) {
			expPanelSingle = (ExportPanelSingle) ExportPanelBase.load(editor, "ExportPanelSingle");
			expPanelAnimation = (ExportPanelAnimation) ExportPanelBase.load(editor, "ExportPanelAnimation");
		}

		// The animate flag is read at each call, so changing it takes effect on the next update.
		if (jobModel.getJobParts().getAnimate().isEnabled()) {
			return expPanelAnimation.fxRoot;
		} else {
			return expPanelSingle.fxRoot;
		}
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {};
	}

	@Override
	protected String getTpUiBindId() {
		return "filterpanel.iconanimatorexport";
	}

	@Override
	protected void initControls() {
	}

	private void setEditor(IconEditor editor) {
		this.editor = editor;
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		showExportPanel();
	}

	private void showExportPanel() {
		// Clearing before adding means the box always holds exactly one export panel, and the same
		// pane is never added twice.
		FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
			@Override
			public void run() {
				fxVbRoot.getChildren().clear();
				Pane exportPanel = getExportPanel();
				fxVbRoot.getChildren().add(exportPanel);
			}
		});
	}

	@Override
	protected void updateJobFromUi() {
		// Here an update from the UI only refreshes which export panel is shown; nothing is
		// written to the job.
		showExportPanel();
	}

	@Override
	protected void updateUiFromJob() {
		showExportPanel();
	}
}
