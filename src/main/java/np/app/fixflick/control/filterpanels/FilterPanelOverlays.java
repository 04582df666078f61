/*
 * Lists the job's text and image overlays, lets the user add, delete, reorder and edit them, and
 * shows an editor pane for the selected one. The job part's overlay list is the source of truth:
 * each change edits it and then rebuilds the observable lstTexts with updateUiFromJob, which
 * reselects the previous item. A selection change opens a fresh PopOverOverlayEdit in
 * fxVbTextRoot, except during a rebuild; a rebuild that changes the count reopens the editor once
 * it ends. Cells are given this panel, which exposes public delete, move and change handlers.
 */
package np.app.fixflick.control.filterpanels;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import np.app.fixflick.control.PopOverOverlayEdit;
import np.app.fixflick.view.ListCellOverlay;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartOverlays;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.job.jobparts.OverlayText;

public class FilterPanelOverlays extends FilterPanelBase {

	ObservableList<OverlayBase> lstTexts = FXCollections.observableArrayList();

	@FXML public Button fxBtnTextAdd, fxBtnImgAdd;
	@FXML public VBox fxVbTextRoot;
	@FXML public ListView<OverlayBase> fxLstOverlays;

	PopOverOverlayEdit overlayEditor = null;
	/**
	 * Set during updateUiFromJob so that the selection events from clear, addAll and select do not
	 * each rebuild the editor pane.
	 */
	private boolean isUpdatingListFromJob = false;

	public FilterPanelOverlays(IContext ctx) {
		super(ctx);
	}

	private void addOverlay(OverlayBase ob) {
		getJobPart().add(ob);
		// For a video, the overlay is added first and then spans frame 0 to framesCount + 1; for
		// 250 frames that is 0 to 251. Image inputs keep whatever range the constructor set.
		if (!jobModel.getInputFile().isImage()) { // span the whole video:
			ob.setStartFrame(0);
			ob.setEndFrame(1 + jobModel.getFramesCount());
		}
		updateUiFromJob();
		// The rebuild has already reopened the editor for the old selection because the count
		// changed; this select fires the listener and opens it for the new overlay.
		fxLstOverlays.getSelectionModel().select(ob);
	}

	public void deleteOverlay(OverlayBase to) {
		getJobPart().remove(to);
		updateUiFromJob();
		getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
	}

	@Override
	protected void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnDelAllTexts() {
		getJobPart().clear();
		updateUiFromJob();
		getEditor().updateFilterCacheAndShowCurrentFrame();
	}

	@FXML
	public void fxHandleBtnImgAdd() {
		addOverlay(new OverlayImage(jobModel));
	}

	@FXML
	public void fxHandleBtnTextAdd() {
		addOverlay(new OverlayText(jobModel, "..."));
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getOverlays().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {};
	}

	@Override
	protected JobPartOverlays getJobPart() {
		return jobParts.getOverlays();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpOverlays";
	}

	private void handleOverlaysListSelectionChanged() {
		if (!isUpdatingListFromJob) {
			showOverlayEditPane();
		}
	}

	public void handleTextOverlayChange() {
		updateUiFromJob();
		getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
	}

	@Override
	protected void initControls() {
		fxLstOverlays.setCellFactory(new Callback<ListView<OverlayBase>, ListCell<OverlayBase>>() {

			@Override
			public ListCell<OverlayBase> call(ListView<OverlayBase> param) {
				return new ListCellOverlay(FilterPanelOverlays.this);
			}
		});
		fxLstOverlays.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		fxLstOverlays.setItems(lstTexts);
		fxLstOverlays.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				handleOverlaysListSelectionChanged();
			}
		});
	}

	public void moveItemDown(OverlayBase item) {
		List<OverlayBase> ovrList = getJobPart().getOverlaysList();
		int idx = ovrList.indexOf(item);
		// Removing the item shrinks the list, so reinserting it at idx + 1 places it after its old
		// successor: moving A in [A,B,C] gives [B,A,C]. The last item is left alone. Only the
		// job's list changes here; lstTexts is not rebuilt.
		if (idx < ovrList.size() - 1) {
			ovrList.remove(item);
			ovrList.add(Math.min(ovrList.size(), idx + 1), item);
			getJobModel().changed(true);
		}
	}

	public void moveItemUp(OverlayBase item) {
		List<OverlayBase> ovrList = getJobPart().getOverlaysList();
		int idx = ovrList.indexOf(item);
		// The first item is left alone; moving C in [A,B,C] gives [A,C,B].
		if (idx > 0) {
			ovrList.remove(item);
			ovrList.add(Math.max(0, idx - 1), item);
			getJobModel().changed(true);
		}
	}

	private void showOverlayEditPane() {
		// The pane is rebuilt from scratch: old content is removed and the previous editor closed
		// before a new one is loaded from FXML.
		fxVbTextRoot.getChildren().clear();
		if (null != overlayEditor) {
			overlayEditor.close();
			overlayEditor = null;
		}
		OverlayBase selectedItem = fxLstOverlays.getSelectionModel().getSelectedItem();
		// The contains check skips a selection whose overlay is no longer in the job.
		if (null != selectedItem && getJobPart().getOverlaysList().contains(selectedItem)) {
			// create overlay edit pane:
			FxRootControl<PopOverOverlayEdit> fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverOverlayEdit"));
			overlayEditor = fxrc.controller;
			fxVbTextRoot.getChildren().add(fxrc.root);
			VBox.setVgrow(fxrc.root, Priority.NEVER);
			HBox.setHgrow(fxrc.root, Priority.ALWAYS);
			overlayEditor.setParent(this);
			overlayEditor.initControls(getJobModel());
			overlayEditor.fxVbRoot.setDisable(true);
			overlayEditor.setData(getJobPart(), selectedItem, true);
			overlayEditor.fxVbRoot.setDisable(false);
			// The text field gets focus with its contents selected, so typing replaces the current
			// text.
			overlayEditor.fxTxtText.requestFocus();
			overlayEditor.fxTxtText.selectAll();
		}
	}

	@Override
	protected void updateJobFromUi() {
	}

	@Override
	protected void updateUiFromJob() {
		boolean diff = false;
		try {
			isUpdatingListFromJob = true;
			// Sizes are compared before the rebuild, so an add or delete reopens the editor while
			// a reorder or an in-place edit does not.
			diff = fxLstOverlays.getItems().size() != getJobPart().getOverlaysList().size();
			OverlayBase selItem = fxLstOverlays.getSelectionModel().getSelectedItem();
			lstTexts.clear();
			lstTexts.addAll(getJobPart().getOverlaysList());
			fxLstOverlays.getSelectionModel().select(selItem);
		} finally {
			isUpdatingListFromJob = false;
			// In finally, the flag is cleared even if rebuilding throws, and the editor is
			// reopened only after the flag is cleared, so that call is not suppressed.
			if (diff) {
				showOverlayEditPane();
			}
		}
	}

}
