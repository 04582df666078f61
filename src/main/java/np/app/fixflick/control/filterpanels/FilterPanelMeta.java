package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

import org.op.tools.app.IContext;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPart;

public class FilterPanelMeta extends FilterPanelBase {

	@FXML public Label fxLblMetaArtist, fxLblMetaTitle, fxLblMetaComment, fxLblMetaCopyright;
	@FXML public TextField fxTxtMetaArtist, fxTxtMetaTitle, fxTxtMetaComment, fxTxtMetaCopyright;

	/**
	 * Returned by getEnabledBooleanProperty whatever job is passed; its listener copies each
	 * change into the job's OutputMeta.
	 */
	NpPropertyBoolean metaEnabled = new NpPropertyBoolean(null, false);

	public FilterPanelMeta(IContext ctx) {
		super(ctx);
	}

	/**
	 * Does nothing while jobModel is null, so the controls keep their state until a model is set.
	 * Each label and its field are disabled by the same codec key, so a new field needs its key on
	 * both lines.
	 */
	private void enableMetaRelatedControls() {
		if (null != jobModel) {
			OutputCodec oc = jobModel.getOutputSettings().getOutCodec();
			fxTxtMetaArtist.setDisable(!oc.supportsMeta("metaartist"));
			fxTxtMetaCopyright.setDisable(!oc.supportsMeta("metacopyright"));
			fxTxtMetaComment.setDisable(!oc.supportsMeta("metacomment"));
			fxTxtMetaTitle.setDisable(!oc.supportsMeta("metatitle"));
			fxLblMetaArtist.setDisable(!oc.supportsMeta("metaartist"));
			fxLblMetaCopyright.setDisable(!oc.supportsMeta("metacopyright"));
			fxLblMetaComment.setDisable(!oc.supportsMeta("metacomment"));
			fxLblMetaTitle.setDisable(!oc.supportsMeta("metatitle"));
		}
	}

	@Override
	protected void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return metaEnabled;
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {};
	}

	@Override
	protected JobPart getJobPart() {
		return null;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpMeta";
	}

	@Override
	protected void initControls() {
		metaEnabled.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				// Mirrors the new flag into the job and then redraws the fields; newVal is cast to
				// Boolean, the type this property holds.
				OutputMeta meta = jobModel.getOutputSettings().getMeta();
				meta.setEnabled((Boolean) newVal);
				updateUiFromJob();
			}
		});
		initMetadataFields();
	}

	private void initMetadataFields() {
		TextField[] metafields = new TextField[] { fxTxtMetaArtist, fxTxtMetaComment, fxTxtMetaCopyright, fxTxtMetaTitle };
		for (TextField tf : metafields) {
			// The model follows every keystroke rather than waiting for a commit, because each
			// release pushes all four fields.
			tf.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					updateJobFromUi();
				}
			});
			tf.focusedProperty().addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
					// Runs only on focus loss: the field being left is no longer focused, so
					// updateUiFromJob may overwrite it with the stored value.
					if (!newPropertyValue.booleanValue()) {
						updateUiFromJob();
					}
				}
			});
		}
	}

	@Override
	protected void updateJobFromUi() {
		OutputMeta meta = jobModel.getOutputSettings().getMeta();
		// If this changes the value, the listener also runs updateUiFromJob, which skips the
		// focused field, so the text being typed survives.
		metaEnabled.set(fxChkFix.isSelected());
		meta.setEnabled(fxChkFix.isSelected());
		meta.setArtist(fxTxtMetaArtist.getText());
		meta.setComment(fxTxtMetaComment.getText());
		meta.setCopyright(fxTxtMetaCopyright.getText());
		meta.setTitle(fxTxtMetaTitle.getText());
		enableMetaRelatedControls();
	}

	@Override
	protected void updateUiFromJob() {
		OutputMeta meta = jobModel.getOutputSettings().getMeta();
		fxChkFix.setSelected(meta.isEnabled());
		// Focused fields are skipped so that a redraw during typing keeps the caret and the
		// unsaved text.
		if (!fxTxtMetaArtist.isFocused()) {
			fxTxtMetaArtist.setText(meta.getArtist());
		}
		if (!fxTxtMetaComment.isFocused()) {
			fxTxtMetaComment.setText(meta.getComment());
		}
		if (!fxTxtMetaCopyright.isFocused()) {
			fxTxtMetaCopyright.setText(meta.getCopyright());
		}
		if (!fxTxtMetaTitle.isFocused()) {
			fxTxtMetaTitle.setText(meta.getTitle());
		}
		enableMetaRelatedControls();
	}

}
