/*
 * Lets the user set default export options and keeps them in DefaultExportSettingsStore, writing
 * every change back at once. Each option has a checkbox that turns it on and, for most, a value
 * control: a choice box, a text field or the quality slider. init builds the slider and lists,
 * clears the text fields, loads the stored values into the controls and then wires the checkboxes.
 * The isLoading flag is shared by loadSettings and saveSettings: listeners fire while stored
 * values are pushed into the controls, and without the flag they would write half-loaded state
 * back to the store.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.job.DefaultExportSettingsStore;

public class SettingsDefaultExportManager extends ContextOwner  {

	public ChoiceBox<String> fxLstCamera;
	public ChoiceBox<String> fxLstFormatPhoto;
	public ChoiceBox<String> fxLstFormatVideo;
	public HBox fxHbQuality;
	public TextField fxTxtMetaArtist;
	public TextField fxTxtMetaCopyright;
	public TextField fxTxtMetaComment;
	/**
	 * enableValueControls pairs fxCbCamera, fxCbFormatPhoto, fxCbFormatVideo, fxCbQuality and the
	 * three meta boxes with value controls; fxCbRemAudio, fxCbDeinterlace and fxCbUndistort are
	 * plain on/off options with no value control.
	 */
	public CheckBox fxCbCamera;
	public CheckBox fxCbUndistort;
	public CheckBox fxCbMetaArtist;
	public CheckBox fxCbMetaCopyright;
	public CheckBox fxCbMetaComment;
	public CheckBox fxCbFormatVideo;
	public CheckBox fxCbFormatPhoto;
	public CheckBox fxCbRemAudio;
	public CheckBox fxCbDeinterlace;
	public CheckBox fxCbQuality;

	
	/**
	 * Created in initSlider, so loadSettings and saveSettings may only run after initSlider.
	 */
	private SliderWithTextField sldQuality;
	/**
	 * True only while loadSettings runs; saveSettings returns at once while it is set.
	 */
	private boolean isLoading=false;
	
	public SettingsDefaultExportManager(IContext ctx) {
		super(ctx);
	}


	/**
	 * Only greys out each value control whose checkbox is unchecked; the value itself stays in the
	 * control and is still saved.
	 */
	private void enableValueControls() {
		fxLstCamera.setDisable(!fxCbCamera.isSelected());
		fxLstFormatPhoto.setDisable(!fxCbFormatPhoto.isSelected());
		fxLstFormatVideo.setDisable(!fxCbFormatVideo.isSelected());

		
		fxHbQuality.setDisable(!fxCbQuality.isSelected());
		
		
		fxTxtMetaArtist.setDisable(!fxCbMetaArtist.isSelected());
		fxTxtMetaComment.setDisable(!fxCbMetaComment.isSelected());
		fxTxtMetaCopyright.setDisable(!fxCbMetaCopyright.isSelected());
	}

	
	/**
	 * Slider and lists must exist before loadSettings, which selects list items and sets the
	 * slider value; the text fields are cleared first and then filled by loadSettings.
	 */
	public void init() {
		initSlider();
		initLists();
		initTextFields();
		loadSettings();
		
		CheckBox[] cbs=new CheckBox[]{fxCbCamera,fxCbDeinterlace,fxCbFormatPhoto,fxCbFormatVideo,fxCbMetaArtist,fxCbMetaComment,fxCbMetaCopyright,fxCbQuality, fxCbRemAudio, fxCbUndistort };
		
		for (CheckBox cb:cbs) {
			// On each toggle the value controls are re-enabled or disabled first, then all
			// settings are saved, so the store follows the checkbox at once.
			cb.setOnAction(new EventHandler<ActionEvent>() {
				
				@Override
				public void handle(ActionEvent event) {
					enableValueControls();
					saveSettings();
				}
			});
		}
	}


	private void initLists() {
		List<String> cams=CameraLibrary.getInstance(getContext()).getCameraDisplayNamesSorted(null, false, true);

		// Items are appended to whatever the lists already hold.
		fxLstCamera.getItems().addAll(cams);
		for (String oc : AppFace.get().getFeatures().getPhotoCodecs()) {
			fxLstFormatPhoto.getItems().add(oc);
		}
		for (String oc : AppFace.get().getFeatures().getVideoCodecs()) {
			fxLstFormatVideo.getItems().add(oc);
		}

		ChoiceBox<String>[] cbs=new ChoiceBox[]{fxLstCamera,fxLstFormatPhoto,fxLstFormatVideo};
		
		for (ChoiceBox<String> cb:cbs) {
			// This listener also fires when loadSettings selects a stored item; isLoading keeps
			// that from saving.
			cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
				@Override
				public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
					saveSettings();
					
				}
			});
		}
		
	}


	private void initSlider() {
		sldQuality=SliderWithTextField.create(getContext(), 1.0, 1.0, 1.0, 100.0, 85.0, 0, true, false, true, 0);
		// The slider sits inside fxHbQuality, so disabling the box in enableValueControls also
		// disables the slider.
		fxHbQuality.getChildren().add(sldQuality.fxRoot);
		sldQuality.setTextOffsetValue(0.0);
		HBox.setHgrow(sldQuality.fxRoot, Priority.ALWAYS);
		
		// save whenever the slider value actually changes
		sldQuality.fxSlider.valueProperty().addListener(new ChangeListener<Number>() {
			
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Saves only on a real change, e.g. dragging from 85 to 86, not when the same
				// value is set again.
				if (oldValue.doubleValue()!=newValue.doubleValue()) saveSettings();
			}
		});
	}


	private void initTextFields() {
		TextField[] metafields=new TextField[]{fxTxtMetaArtist,fxTxtMetaComment,fxTxtMetaCopyright};
		
		for (TextField tf:metafields) {
			
			// CLEAR INITIAL
			tf.setText("");
			// save on every key stroke
			tf.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					saveSettings();
				}
			});
			
			// on focus lost: reload the stored (normalized) values
			tf.focusedProperty().addListener(new ChangeListener<Boolean>() {
			    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
			    {
			        // Losing focus reloads every control from the store, so the field now shows
			        // the normalized form that was saved; the other controls are unchanged because
			        // every edit is already saved.
			        if (!newPropertyValue)
			        {
			        	loadSettings();
			        }
			    }
			});
		}
	}


	

	private void loadSettings() {
		// Set before any control changes, so the listeners triggered below do not save.
		isLoading=true;
		
		DefaultExportSettingsStore s=DefaultExportSettingsStore.getInstance(getContext());
		fxCbCamera.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_CAMERA));
		fxCbDeinterlace.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_DEINTERLACE));
		fxCbFormatPhoto.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_FORMAT_PHOTO));
		fxCbFormatVideo.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_FORMAT_VIDEO));
		fxCbMetaArtist.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_META_ARTIST));
		fxCbMetaComment.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_META_COMMENT));
		fxCbMetaCopyright.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_META_COPYRIGHT));
		
		fxCbQuality.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_QUALITY));
		
		
		fxCbRemAudio.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_REMAUDIO));
		fxCbUndistort.setSelected(s.getOptionBool(DefaultExportSettingsStore.OPT_UNDISTORT));
		
		
		fxLstCamera.getSelectionModel().select(s.getOption(DefaultExportSettingsStore.VAL_CAMERA));
		fxLstFormatPhoto.getSelectionModel().select(s.getOption(DefaultExportSettingsStore.VAL_FORMAT_PHOTO));
		fxLstFormatVideo.getSelectionModel().select(s.getOption(DefaultExportSettingsStore.VAL_FORMAT_VIDEO));
		
		fxTxtMetaArtist.setText(s.getOption(DefaultExportSettingsStore.VAL_META_ARTIST));
		fxTxtMetaComment.setText(s.getOption(DefaultExportSettingsStore.VAL_META_COMMENT));
		fxTxtMetaCopyright.setText(s.getOption(DefaultExportSettingsStore.VAL_META_COPYRIGHT));
		// Setting the value fires the slider listener, which saveSettings ignores while isLoading
		// is set.
		sldQuality.fxSlider.setValue(s.getOptionAsInt(DefaultExportSettingsStore.VAL_QUALITY));
		
		
		// setSelected does not fire the checkboxes' action handlers, so enabled states are
		// refreshed here by hand.
		enableValueControls();
		isLoading=false;
	}


	private void saveSettings() {
		if (isLoading) return;
		DefaultExportSettingsStore s=DefaultExportSettingsStore.getInstance(getContext());
		
		s.setOption(DefaultExportSettingsStore.OPT_CAMERA, fxCbCamera.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_DEINTERLACE, fxCbDeinterlace.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_FORMAT_PHOTO, fxCbFormatPhoto.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_FORMAT_VIDEO, fxCbFormatVideo.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_META_ARTIST, fxCbMetaArtist.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_META_COMMENT, fxCbMetaComment.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_META_COPYRIGHT, fxCbMetaCopyright.isSelected());
		
		s.setOption(DefaultExportSettingsStore.OPT_QUALITY, fxCbQuality.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_REMAUDIO, fxCbRemAudio.isSelected());
		s.setOption(DefaultExportSettingsStore.OPT_UNDISTORT, fxCbUndistort.isSelected());
		
		
		// With no item selected the option is stored as an empty string, e.g. when no camera was
		// ever chosen.
		if (null!=fxLstCamera.getSelectionModel().getSelectedItem()) {
			s.setOption(DefaultExportSettingsStore.VAL_CAMERA, fxLstCamera.getSelectionModel().getSelectedItem());
		} else s.setOption(DefaultExportSettingsStore.VAL_CAMERA, "");
		if (null!=fxLstFormatPhoto.getSelectionModel().getSelectedItem()) {
			s.setOption(DefaultExportSettingsStore.VAL_FORMAT_PHOTO, fxLstFormatPhoto.getSelectionModel().getSelectedItem());
		} else s.setOption(DefaultExportSettingsStore.VAL_FORMAT_PHOTO, "");
		if (null!=fxLstFormatVideo.getSelectionModel().getSelectedItem()) {
			s.setOption(DefaultExportSettingsStore.VAL_FORMAT_VIDEO, fxLstFormatVideo.getSelectionModel().getSelectedItem());
		} else s.setOption(DefaultExportSettingsStore.VAL_FORMAT_VIDEO, "");
		// Meta texts are stored only in the form returned by StringTools.normalize, never raw.
		s.setOption(DefaultExportSettingsStore.VAL_META_ARTIST, new StringTools(getContext()).normalize(fxTxtMetaArtist.getText()));
		s.setOption(DefaultExportSettingsStore.VAL_META_COMMENT, new StringTools(getContext()).normalize(fxTxtMetaComment.getText()));
		s.setOption(DefaultExportSettingsStore.VAL_META_COPYRIGHT, new StringTools(getContext()).normalize(fxTxtMetaCopyright.getText()));
		
		
		// The cast truncates, e.g. a slider value of 84.7 is stored as 84.
		s.setOption(DefaultExportSettingsStore.VAL_QUALITY, (int)sldQuality.fxSlider.getValue());
	}



}
