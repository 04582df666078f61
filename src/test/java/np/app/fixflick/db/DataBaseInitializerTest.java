/*
 * Runs the database initializer twice on one temporary folder and reads the SQLite file directly
 * between the runs. The first start must create every listed table and set the version row to
 * DbC.DB_VERSION. The test then takes the file back to the version 13 layout: it drops the video
 * thumbnail table and two settings columns, sets the version row to 13 and adds a calibration row.
 * The second start must restore that table and those columns, set the current version again and
 * keep the calibration row.
 */
package np.app.fixflick.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.FolderContext;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;

/** The database is created on the first start and brought up to DbC.DB_VERSION on a later one. */
public class DataBaseInitializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One start of the program on the folder: the initializer as FxApp.initDatabase runs it. */
	private void start(File folder) throws Exception {
		// FolderContext puts test.db inside the given folder, so both starts open the same file.
		FolderContext ctx = new FolderContext(folder);
		ctx.setApp(TestApp.app()); // the update steps log through the app
		assertTrue(new DataBaseInitializer(ctx).initializeDatabase());
		// The version queries below read the row this write fills.
		AppOptionsStore.getInstance(ctx).waitForFinish(); // writes the queued version
	}

	/**
	 * Collects the first column of each row as a string, in result order; no rows gives an empty
	 * list.
	 */
	private static List<String> query(Connection c, String sql) throws Exception {
		List<String> l = new ArrayList<>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				l.add(rs.getString(1));
			}
		}
		return l;
	}

	@Test
	public void createdOnFirstStartUpdatedOnLaterStart() throws Exception {
		File folder = new File(tmp.getRoot(), "app");
		start(folder);

		// This connection stays open through the second start, so the later queries see what the
		// initializer wrote through its own connection.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "test.db"))) {
			// Comparing with a one-element list also requires that exactly one row has id 1.
			String version = "SELECT " + OptDbC.C_AO_VALUE + " FROM " + OptDbC.T_APPOPTIONS_AO + " WHERE " + OptDbC.C_AO_ID + " = 1";
			assertEquals(List.of("" + DbC.DB_VERSION), query(c, version));
			List<String> tables = query(c, "SELECT name FROM sqlite_master WHERE type='table'");
			for (String t : new String[] { OptDbC.T_APPOPTIONS_AO, OptDbC.T_UIOPTIONS_UO, OptDbC.T_MISCDATA_MD,
					OptDbC.T_DEFAULTEXPORTSETTINGS_DES, DbC.T_CALIBS_C, DbC.T_SETTINGS_S, DbC.T_PRESETS_P, DbC.T_IMAGES_I,
					DbC.T_VIDEOTNS_VT }) {
				assertTrue(t, tables.contains(t));
			}
			// Reused after the second start to check that both dropped columns were added back.
			String settingsCols = "SELECT name FROM pragma_table_info('" + DbC.T_SETTINGS_S + "')";
			assertTrue(query(c, settingsCols).contains(DbC.C_S_META_THUMB_ORIGH));

			// leave it as version 13 had it, with a user's calibration in it
			try (Statement st = c.createStatement()) {
				st.execute("DROP TABLE " + DbC.T_VIDEOTNS_VT);
				st.execute("ALTER TABLE " + DbC.T_SETTINGS_S + " DROP COLUMN " + DbC.C_S_META_THUMB_ORIGW);
				st.execute("ALTER TABLE " + DbC.T_SETTINGS_S + " DROP COLUMN " + DbC.C_S_META_THUMB_ORIGH);
				st.execute("UPDATE " + OptDbC.T_APPOPTIONS_AO + " SET " + OptDbC.C_AO_VALUE + " = '13' WHERE " + OptDbC.C_AO_ID + " = 1");
				// The update has to leave this row alone.
				st.execute("INSERT INTO " + DbC.T_CALIBS_C + " (" + DbC.C_C_NAME + ", " + DbC.C_C_XML + ") VALUES ('mine', '<root/>')");
			}

			start(folder);

			assertEquals(List.of("" + DbC.DB_VERSION), query(c, version));
			assertTrue(query(c, "SELECT name FROM sqlite_master WHERE type='table'").contains(DbC.T_VIDEOTNS_VT));
			assertTrue(query(c, settingsCols).containsAll(List.of(DbC.C_S_META_THUMB_ORIGW, DbC.C_S_META_THUMB_ORIGH)));
			// Equality with List.of("mine") means the calibration table holds exactly this one
			// row, neither lost nor duplicated.
			assertEquals("the user's data is kept", List.of("mine"), query(c, "SELECT " + DbC.C_C_NAME + " FROM " + DbC.T_CALIBS_C));
		}
	}
}
