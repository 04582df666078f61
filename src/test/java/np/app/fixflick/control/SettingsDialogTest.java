/*
 * Opens the Settings dialog from the toolbar, flips two option checkboxes, picks a photo format
 * other than the default and switches the language, which brings up an alert that is confirmed
 * before the dialog is closed. The option store must then report the new values, and the DB file,
 * read through a separate SQLite connection, must hold the language code, option 82 and the
 * default photo format. Finally a newly imported photo must get that format as its output codec.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import np.app.fixflick.TestApp;

import org.junit.Test;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;

/** Job 31: the Settings dialog stores language, options 82/83 and the default export settings in the DB. */
public class SettingsDialogTest {

	/** The value the program has written to the DB file (what a restart reads), or null. */
	static String stored(IContext ctx, String table, String idCol, String valCol, int id) throws Exception {
		// A separate JDBC connection reads the file on disk, so the check sees what was written
		// rather than what the running program holds in memory.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ctx.getDbFilePath());
				PreparedStatement ps = c.prepareStatement("SELECT " + valCol + " FROM " + table + " WHERE " + idCol + "=?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row's first column is returned; no row gives null.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void settingsAreStoredAndDefaultsApplyToNewJobs() throws Exception {
		IContext ctx = TestApp.app().getContext();
		Toolbar tb = TestApp.rootScene().getToolbar();
		// The first photo codec that is not the default, so a stored change is visible; get throws
		// if the default is the only one.
		String photoFormat = AppFace.get().getFeatures().getPhotoCodecs().stream()
				.filter(n -> !n.equals(OutputSettings.DEFAULT_CODEC_PHOTO)).findFirst().get();

		TestApp.onFx(() -> {
			tb.fxHandleBtnSettings();
			return null;
		});
		Settings s = waitFor(() -> dialog(Settings.class));
		boolean ext = TestApp.onFx(() -> {
			boolean was = s.fxChkDisallowFullyExternal.isSelected();
			// Both checkboxes are set to the opposite of the first one's old value, so they end up
			// equal, and ext holds that new value.
			s.fxChkDisallowFullyExternal.setSelected(!was);
			s.fxChkH5ForceSoftware.setSelected(!was);
			// fire only when unticked, so the format choice is switched on rather than toggled
			// off.
			if (!s.fxCbFormatPhoto.isSelected()) {
				s.fxCbFormatPhoto.fire();
			}
			s.fxLstFormatPhoto.getSelectionModel().select(photoFormat);
			return !was;
		});
		// the other language entry than the current one: English or the first (automatic) entry
		String lang = TestApp.onFx(() -> {
			boolean en = "English".equals(s.fxLstLang.getSelectionModel().getSelectedItem());
			// If English was chosen, index 0, the automatic entry, is picked and stored as "";
			// otherwise English, stored as "en".
			s.fxLstLang.getSelectionModel().select(en ? 0 : s.fxLstLang.getItems().indexOf("English"));
			return en ? "" : "en";
		});
		// Changing the language brings up this alert, which must be confirmed before the dialog
		// closes.
		AlertDialog restartInfo = waitFor(() -> dialog(AlertDialog.class));
		TestApp.onFx(() -> {
			restartInfo.fxHandleBtnOk();
			s.fxHandleBtnClose();
			return null;
		});

		assertEquals(ext, AppOptionsStore.getInstance(ctx).getOptionBool(82));
		assertEquals(ext, AppOptionsStore.getInstance(ctx).getOptionBool(83));
		String ao = OptDbC.T_APPOPTIONS_AO;
		String opt82 = AppOptionsStore.getInstance(ctx).getOption(82);
		// Polled, because the DB write can lag behind the dialog closing; id 55 must hold the
		// language code, id 82 the same text as the option store, and id 107 the chosen format.
		waitFor(() -> lang.equals(stored(ctx, ao, OptDbC.C_AO_ID, OptDbC.C_AO_VALUE, 55))
				&& opt82.equals(stored(ctx, ao, OptDbC.C_AO_ID, OptDbC.C_AO_VALUE, 82))
				&& photoFormat.equals(stored(ctx, OptDbC.T_DEFAULTEXPORTSETTINGS_DES, OptDbC.C_DES_ID, OptDbC.C_DES_VALUE, 107)));

		// a newly imported photo gets the default export format
		Job j = SettingsTestKit.importJobs(SettingsTestKit.photo("defaults.jpg", 160, 120)).get(0);
		// The new job's output codec display name must be the format chosen in the dialog, not the
		// default.
		assertEquals(photoFormat, j.getOutputSettings().getOutCodec().getDisplayName());
	}
}
