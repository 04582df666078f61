/*
 * Controller for the settings dialog. initialize fills the language list and preselects the stored
 * language, then hands the export-default controls to SettingsDefaultExportManager and loads two
 * boolean options into their check boxes. Picking a language stores its locale at once and shows
 * an info message. The two check boxes are written back only when the dialog closes, and each is
 * null-checked because a layout may leave it out.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.op.tools.app.AppFace;
import org.op.tools.app.AppLanguage;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.PseudoModalDialog2;

public class Settings extends PseudoModalDialog2 {

	/**
	 * Label of the automatic entry: listed first, shown when the stored locale matches no known
	 * language, and stored as an empty locale when picked.
	 */
	private static final String DEFAULTLANG = JavaApplication.getLabel("auto");

	@FXML public ListView<String> fxLstLang;
	
	/**
	 * Cell factory whose check boxes are bound to each ProfileListItem's onProperty.
	 */
	Callback<ListView<ProfileListItem>,ListCell<ProfileListItem>> checkBoxListCell = CheckBoxListCell.forListView(new Callback<ProfileListItem, ObservableValue<Boolean>>() {
		
		@Override
		public ObservableValue<Boolean> call(ProfileListItem item) {
			return item.onProperty();
		}
	});

	@FXML public ChoiceBox<String> fxLstCamera;

	@FXML public ChoiceBox<String> fxLstFormatPhoto;
	@FXML public ChoiceBox<String> fxLstFormatVideo;

	@FXML public HBox fxHbQuality;
	@FXML public TextField fxTxtMetaArtist;
	@FXML public TextField fxTxtMetaCopyright;
	@FXML public TextField fxTxtMetaComment;

	@FXML public CheckBox fxChkHwDecode;
	@FXML public CheckBox fxChkDisallowFullyExternal;

	@FXML public CheckBox fxCbCamera;
	@FXML public CheckBox fxCbUndistort;

	@FXML public CheckBox fxCbMetaArtist;
	@FXML public CheckBox fxCbMetaCopyright;
	@FXML public CheckBox fxCbMetaComment;

	@FXML public CheckBox fxCbFormatVideo;
	@FXML public CheckBox fxCbFormatPhoto;

	@FXML public CheckBox fxCbRemAudio;
	@FXML public CheckBox fxCbDeinterlace;

	@FXML public CheckBox fxCbQuality;

	@FXML public CheckBox fxChkH5ForceSoftware;
	
	/**
	 * initExportSettings gives it the dialog's controls before its init is called.
	 */
	SettingsDefaultExportManager defaultExportManager = new SettingsDefaultExportManager(getContext());
	
	public Settings(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void close() {
		if (null != fxChkDisallowFullyExternal)
			AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_DISALLOW_FULLY_EXTERNAL, fxChkDisallowFullyExternal.isSelected());

		if (null != fxChkH5ForceSoftware)
			AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_HTML5_FORCE_SOFTWARE_H264, fxChkH5ForceSoftware.isSelected());

		super.close();
	}

	@Override
	protected void doWhenDialogOpen() {

	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	private String getCurrentLanguage() {
		// String.valueOf yields the text "null" for a missing option; when getByLoc finds no
		// match, DEFAULTLANG is shown.
		String str = String.valueOf(AppOptionsStore.getInstance(getContext()).getOption(AppOptionsStore.OPT_LANG));
		AppLanguage lang = AppFace.get().getKnownLanguages().getByLoc(str);
		if (lang == null)
			return DEFAULTLANG;
		else
			return lang.dispName;
	}

	private void handleLanguageSelected(String newValue) {
		// Stays empty when the name matches no known language, which is what happens for the
		// DEFAULTLANG entry unless some language has the same label.
		String locale = "";
		AppLanguage appl = AppFace.get().getKnownLanguages().getByName(newValue);
		if (appl != null)
			locale = appl.locale;

		AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_LANG, locale);

		FxDialogs.getInstance(getContext()).info(JavaApplication.getLabel("lang"), JavaApplication.getLabel("langmsg"));
	}

	/**
	 * Copies each control reference into the manager so that init works on this dialog's controls.
	 * Any exception is printed and shown in a dialog rather than stopping setup.
	 */
	private void initExportSettings() {
		try {
			defaultExportManager.fxCbCamera = fxCbCamera;
			defaultExportManager.fxCbDeinterlace = fxCbDeinterlace;
			defaultExportManager.fxCbFormatPhoto = fxCbFormatPhoto;
			defaultExportManager.fxCbFormatVideo = fxCbFormatVideo;
			defaultExportManager.fxCbMetaArtist = fxCbMetaArtist;
			defaultExportManager.fxCbMetaComment = fxCbMetaComment;
			defaultExportManager.fxCbMetaCopyright = fxCbMetaCopyright;
			defaultExportManager.fxCbQuality = fxCbQuality;
			defaultExportManager.fxCbRemAudio = fxCbRemAudio;
			defaultExportManager.fxCbUndistort = fxCbUndistort;

			defaultExportManager.fxHbQuality = fxHbQuality;
			defaultExportManager.fxLstCamera = fxLstCamera;
			defaultExportManager.fxLstFormatPhoto = fxLstFormatPhoto;
			defaultExportManager.fxLstFormatVideo = fxLstFormatVideo;
			defaultExportManager.fxTxtMetaArtist = fxTxtMetaArtist;
			defaultExportManager.fxTxtMetaCopyright = fxTxtMetaCopyright;
			defaultExportManager.fxTxtMetaComment = fxTxtMetaComment;

			defaultExportManager.init();

		}
		catch (Exception ex) {
			ex.printStackTrace();
			FxDialogs.getInstance(getContext()).info(ex.getClass().getSimpleName(), String.valueOf(ex.getMessage()));
		}

	}

	@FXML
	public void initialize() {
		// Export setup catches its own exceptions, so initMisc still runs if it fails.
		initLanguages();
		initExportSettings();
		initMisc();
	}

	protected void initLanguages() {
		List<String> langs = new ArrayList<String>();
		for (AppLanguage al : AppFace.get().getKnownLanguages().getList()) {
			langs.add(al.dispName);
		}

		fxLstLang.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		fxLstLang.getItems().clear();
		fxLstLang.getItems().add(DEFAULTLANG);
		fxLstLang.getItems().addAll(langs);
		// The stored language is selected before the listener is added, so opening the dialog
		// neither stores the language again nor shows the restart message.
		fxLstLang.getSelectionModel().select(getCurrentLanguage());

		fxLstLang.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				handleLanguageSelected(newValue);
			}
		});
	}

	protected void initMisc() {
		if (null != fxChkDisallowFullyExternal)
			fxChkDisallowFullyExternal.setSelected(AppOptionsStore.getInstance(getContext()).getOptionBool(AppOptionsStore.OPT_DISALLOW_FULLY_EXTERNAL));

		if (null != fxChkH5ForceSoftware)
			fxChkH5ForceSoftware.setSelected(AppOptionsStore.getInstance(getContext()).getOptionBool(AppOptionsStore.OPT_HTML5_FORCE_SOFTWARE_H264));
	}

}
