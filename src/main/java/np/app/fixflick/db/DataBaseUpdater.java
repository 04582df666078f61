/*
 * Migrates the database schema forward one version at a time. updateFromVersion calls
 * updateToNextVersion for each target version. That method picks the matching step, which creates
 * a table or adds columns, and then stores the new version number in the application options. Each
 * step logs SQL errors instead of throwing them, so later steps still run.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;

class DataBaseUpdater extends DbContextOwner {

  public DataBaseUpdater(final IContext ctx) {
    super(ctx);
  }

  /**
   * Errors such as a column that already exists are logged and not thrown; the statement is closed
   * in finally either way.
   */
  private void addColumn(final String table, final String addcol, final String type) {
    log("addColumn()...");
    Connection connection = dbt.getConnection();
    if (connection == null) {
      log("connection==NULL");
      return;
    }
    Statement command = null;
    try {
      command = connection.createStatement();
      String sql = getSqlAlterTable(table, addcol, type);
      log(sql);
      command.execute(sql);
      log("...OK");
    } catch (final Exception ex) {
      log(ex);
    } finally {
      dbt.close(command);
    }
  }

  private String getSqlAlterTable(final String table, final String addcol, final String type) {
    // For table T, column C and type "text" this yields "ALTER TABLE T ADD COLUMN C text;".
    return "ALTER TABLE " + table + " ADD COLUMN " + addcol + " " + type + ";";
  }

  private void updateFromV10ToV11() {
    getContext().getApp().log("updateFromV10ToV11 - T_PRESETS_P -> add additionaldata");
    // Adds the group column as text to the presets table.
    addColumn(DbC.T_PRESETS_P, DbC.C_P_GROUP, "text");
  }

  private void updateFromV11ToV12() {
    getContext().getApp().log("updateFromV11ToV12 - T_IMAGES_I -> create");
    Connection connection = dbt.getConnection();
    if (connection == null) {
      log("updateFromV11ToV12() -> connection==NULL");
      return;
    }
    Statement command = null;
    try {
      command = connection.createStatement();
      // Images table: autoincrement id plus name, type, format and blob data, all not null.
      String sql = "CREATE TABLE " + DbC.T_IMAGES_I + " (" + DbC.C_I_ID +
          " integer not null primary key autoincrement, " + DbC.C_I_NAME +
          " text not null, " + DbC.C_I_TYPE + " integer not null, " +
          DbC.C_I_FORMAT + " text not null, " + DbC.C_I_DATA + " blob not null);";
      command.execute(sql);
    } catch (final Exception ex) {
      log(ex);
    } finally {
      dbt.close(command);
    }
  }

  private void updateFromV12ToV13() {
    getContext().getApp().log("updateFromV12ToV13");
    // Metadata text and thumbnail blob columns for settings.
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_TXT, "text");
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_THUMB, "blob");
  }

  private void updateFromV13ToV14() {
    getContext().getApp().log("updateFromV13ToV14");
    // Integer columns for the thumbnail's original width and height.
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_THUMB_ORIGW, "integer");
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_THUMB_ORIGH, "integer");
  }

  private void updateFromV14ToV15() {
    getContext().getApp().log("updateFromV14ToV15 - T_VIDEOTNS_VT");
    Connection connection = dbt.getConnection();
    if (connection == null) {
      log("updateFromV14ToV15() -> connection==NULL");
      return;
    }
    Statement command = null;
    try {
      command = connection.createStatement();
      // The unique pair (settings id, index) with ON CONFLICT REPLACE makes a second insert for
      // the same pair overwrite the first row.
      String sql = "CREATE TABLE " + DbC.T_VIDEOTNS_VT + " ( " + DbC.C_VT_ID +
          " integer not null primary key autoincrement, " + DbC.C_VT_INDEX +
          " integer not null, " + DbC.C_VT_S_ID + " integer not null, " + DbC.C_VT_DATA +
          " blob not null, UNIQUE (" + DbC.C_VT_S_ID + "," + DbC.C_VT_INDEX + ") ON CONFLICT REPLACE);";
      command.execute(sql);
    } catch (final Exception ex) {
      log(ex);
    } finally {
      dbt.close(command);
    }
  }

  private void updateFromV1ToV2() {
    getContext().getApp().log("updateFromV1ToV2 - T_CALIBS_C");
    Connection connection = dbt.getConnection();
    if (connection == null) {
      log("updateFromV1ToV2() -> connection==NULL");
      return;
    }
    Statement command = null;
    try {
      command = connection.createStatement();
      // Calibrations table; a unique name with ON CONFLICT REPLACE makes saving under an existing
      // name replace that row.
      String sql = "CREATE TABLE " + DbC.T_CALIBS_C + " ( " + DbC.C_C_ID +
          " integer not null primary key autoincrement, " + DbC.C_C_NAME +
          " varchar(255) not null, " + DbC.C_C_XML + " varchar(2000) not null, " +
          "UNIQUE (" + DbC.C_C_NAME + ") ON CONFLICT REPLACE)";
      command.execute(sql);
    } catch (final Exception ex) {
      log(ex);
    } finally {
      dbt.close(command);
    }
  }

  private void updateFromV2ToV3() {
    getContext().getApp().log("updateFromV2ToV3 - T_SETTINGS_S");
    Connection connection = dbt.getConnection();
    if (connection == null) {
      log("updateFromV1ToV2() -> connection==NULL");
      return;
    }
    Statement command = null;
    try {
      command = connection.createStatement();
      // Settings table keyed uniquely on the pair (file name, file size), so one row is kept per
      // name and size.
      String sql = "CREATE TABLE " + DbC.T_SETTINGS_S + " ( " + DbC.C_S_ID +
          " integer not null primary key autoincrement, " + DbC.C_S_FILENAME +
          " text not null, " + DbC.C_S_FILESIZE + " integer not null, " + DbC.C_S_XML +
          " text not null, " + DbC.C_S_DATA + " blob not null, UNIQUE (" + DbC.C_S_FILENAME +
          "," + DbC.C_S_FILESIZE + ") ON CONFLICT REPLACE)";
      command.execute(sql);
    } catch (final Exception ex) {
      log(ex);
    } finally {
      dbt.close(command);
    }
  }

  private void updateFromV3ToV4() {
    getContext().getApp().log("updateFromV3ToV4 - T_DES");
    Connection connection = dbt.getConnection();
    if (connection == null) {
      log("updateFromV1ToV2() -> connection==NULL");
      return;
    }
    Statement command = null;
    try {
      command = connection.createStatement();
      // Default export settings table; the integer primary key has no autoincrement, so each row's
      // id comes from the inserting code.
      String sql = "CREATE TABLE " + OptDbC.T_DEFAULTEXPORTSETTINGS_DES + " ( " + OptDbC.C_DES_ID +
          " integer not null primary key, " + OptDbC.C_DES_VALUE + " varchar(2000))";
      command.execute(sql);
    } catch (final Exception ex) {
      log(ex);
    } finally {
      dbt.close(command);
    }
  }

  private void updateFromV4ToV5() {
    getContext().getApp().log("updateFromV4ToV5 - T_PRESETS");
    Connection connection = dbt.getConnection();
    if (connection == null) {
      log("updateFromV4ToV5() -> connection==NULL");
      return;
    }
    Statement command = null;
    try {
      command = connection.createStatement();
      // Presets table with unique names; inserting an existing name replaces that row.
      String sql = "CREATE TABLE " + DbC.T_PRESETS_P + " ( " + DbC.C_P_ID +
          " integer not null primary key autoincrement, " + DbC.C_P_NAME +
          " text not null, " + DbC.C_P_XML_CHOICE + " text not null, " + DbC.C_P_XML_JOB +
          " text not null, UNIQUE (" + DbC.C_P_NAME + ") ON CONFLICT REPLACE);";
      command.execute(sql);
    } catch (final Exception ex) {
      log(ex);
    } finally {
      dbt.close(command);
    }
  }

  private void updateFromV5ToV6() {
    getContext().getApp().log("updateFromV5ToV6");
    // Adds a thumbnail blob column to settings.
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_THUMB, "blob");
  }

  private void updateFromV6ToV7() {
    getContext().getApp().log("updateFromV6ToV7");
    // Adds a text column for the file path to settings.
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_FILEPATH, "text");
  }

  private void updateFromV7ToV8() {
    getContext().getApp().log("updateFromV7ToV8");
    // Adds a text type column to settings.
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_TYPE, "text");
  }

  private void updateFromV8ToV9() {
    getContext().getApp().log("updateFromV8ToV9");
    // Adds an integer last-save column to settings.
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_LASTSAVE, "integer");
  }

  private void updateFromV9ToV10() {
    getContext().getApp().log("updateFromV9ToV10");
    // Adds a blob column for additional data to settings.
    addColumn(DbC.T_SETTINGS_S, DbC.C_S_DATA_ADDITIONAL, "blob");
  }

  /**
   * Runs each update step from currentversion up to DbC.DB_VERSION.
   */
  public void updateFromVersion(final int currentversion) {
    // Stored version 12 runs steps 13, 14 and so on up to DB_VERSION; a stored version equal to or
    // above DB_VERSION runs nothing.
    for (int i = currentversion; i < DbC.DB_VERSION; i++) {
      updateToNextVersion(i + 1);
    }
  }

  /**
   * The version is recorded whether or not the step's SQL succeeded, because each step logs its
   * errors instead of throwing.
   */
  private void updateToNextVersion(final int newversion) {
    switch (newversion) {
    case 2:
      updateFromV1ToV2();
      break;
    case 3:
      updateFromV2ToV3();
      break;
    case 4:
      updateFromV3ToV4();
      break;
    case 5:
      updateFromV4ToV5();
      break;
    case 6:
      updateFromV5ToV6();
      break;
    case 7:
      updateFromV6ToV7();
      break;
    case 8:
      updateFromV7ToV8();
      break;
    case 9:
      updateFromV8ToV9();
      break;
    case 10:
      updateFromV9ToV10();
      break;
    case 11:
      updateFromV10ToV11();
      break;
    case 12:
      updateFromV11ToV12();
      break;
    case 13:
      updateFromV12ToV13();
      break;
    case 14:
      updateFromV13ToV14();
      break;
    case 15:
      updateFromV14ToV15();
      break;
    // A version without a case changes no schema, but it is still stored below.
    default:
      break;
    }
    // store the reached version after each step
    AppOptionsStore appOpt = AppOptionsStore.getInstance(getContext());
    appOpt.setOption(AppOptionsStore.OPT_DB_VERSION, Integer.toString(newversion));
  }
}
