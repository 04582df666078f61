/*
 * Abstract single-selection jobs list in which selecting a job opens an editor. The editor is
 * loaded from the FXML id a subclass supplies and placed into the root pane together with filter
 * nodes from the subclass. closeEditor hides the preset panes and closes the project in the root
 * pane. setRootPane must be called before opening or closing an editor, since both use rp.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.view.ListCellProjectsView;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public abstract class ProjectsView extends JobsViewAdvanced {

	@FXML
	public VBox fxVbTitledPanes;

	IProjectsViewRootPane rp=null;
	
	/**
	 * True while addJobs runs, so per-item list change and selection handlers are skipped during
	 * the bulk add.
	 */
	private boolean isAdjustingList=false;

	public ProjectsView(IContext ctx) {
		super(ctx);
	}
	
	@Override
	public void addJobs(List<Job> jobsList) {
		try {
			isAdjustingList=true;
			super.addJobs(jobsList);
		} finally {
			// Reset in finally, so a failing add does not leave the handlers suppressed.
			isAdjustingList=false;
		}
	}
	
	@Override
	protected void closeEditor() {
		super.closeEditor();
		showPresets(false);
		rp.closeProject();
	}

	@Override
	protected ListCell<Job> getListCellFactory() {
		return new ListCellProjectsView(this);
	}

	@Override
	protected SelectionMode getListSelectionMode() {
		return SelectionMode.SINGLE;
	}

	protected abstract String getVideoEditorFxmlId();

	@Override
	protected void handleListContentsChanged() {
		if (!isAdjustingList) {
			super.handleListContentsChanged();
		}
	}
	
	@Override
	protected void handleListSelectionChanged() {
		if (!isAdjustingList) {
			super.handleListSelectionChanged();
		}
	}

	protected abstract Node[] initEditorFiltersPanel(IEditor editor);


	@Override
	protected void openEditor(Job selected) {
		Pane root=null;

		FxRootControl fxrc=FxTools.getInstance(getContext()).load(
				AppFace.get().getFxml(getVideoEditorFxmlId()));

		IEditor ve=(IEditor)fxrc.controller;
		setEditor(ve);
		root=(Pane)fxrc.root;
		getOpenEditor().setJobsView(this);

		// setJob's result decides the outcome. On true, the filter nodes are built and the editor
		// fills the space and is opened. On false, the editor is disposed, the selection is
		// cleared and closeEditor runs.
		if (getOpenEditor().setJob(selected)) {
			Node[] nodes = initEditorFiltersPanel(ve);

			root.setMaxHeight(Double.MAX_VALUE);
			root.setMaxWidth(Double.MAX_VALUE);

			HBox.setHgrow(root, Priority.ALWAYS);

			rp.openProject(root, nodes);
			showPresets(true);
		} else {
			getOpenEditor().dispose();
			fxListJobs.getSelectionModel().clearSelection();
			closeEditor();
		}
	}
	
	public void setRootPane(RootPaneProjects rp) {
		this.rp=rp;
	}
	
	public void showPresets(boolean show) {
		if (!show) {
			 FxTools.getInstance(getContext()).removeNodeFromParent(fxTpPresets);
			 FxTools.getInstance(getContext()).removeNodeFromParent(fxTpPresetsLqd);
		} else {
			// Both panes are added only if absent, the other pane first, so repeated calls do not
			// duplicate them.
			if (!fxVbTitledPanes.getChildren().contains(fxTpPresetsLqd))
				fxVbTitledPanes.getChildren().add(fxTpPresetsLqd);
			if (!fxVbTitledPanes.getChildren().contains(fxTpPresets))
				fxVbTitledPanes.getChildren().add(fxTpPresets);
			
			// The panes are removed again per feature flag, so each one stays visible only when
			// its feature is present.
			boolean lpl=AppFace.get().getFeatures().hasFeature("lpl");
			if (!lpl) {
				FxTools.getInstance(getContext()).removeNodeFromParent(fxTpPresetsLqd);
			}

			boolean userpreset=AppFace.get().getFeatures().hasFeature("userpresets");
			if (!userpreset) {
				FxTools.getInstance(getContext()).removeNodeFromParent(fxTpPresets);
			}
		}
	}
	

}
