/*
 * Brings the application database file to a usable state at startup. initializeDatabase repeats up
 * to DB_CREATE_MAX_ATTEMPTS times until a connection is available. Each pass creates the file when
 * it is missing or zero-length, then migrates the schema to DbC.DB_VERSION. If migration throws a
 * RuntimeException, the file is deleted, recreated and migrated once more. If the delete fails,
 * initialization ends with false.
 */
package np.app.fixflick.db;

import java.io.File;

import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;
import org.op.tools.db.options.AppOptionsStore;

public class DataBaseInitializer extends DbContextOwner {

  private static final int DB_CREATE_MAX_ATTEMPTS = 5;
  private final Object m_lockObj = new Object();

  public DataBaseInitializer(final IContext ctx) {
    super(ctx);
  }

  private void adaptDbFolderName(final int attempts) {
    String dbFile = getContext().getDbFilePath();
    dbFile = getContext().getTools().fileTools.getPath(dbFile); // get folder of file
    if (dbFile.length() > 0 && dbFile.endsWith(java.io.File.separator)) {
      dbFile = dbFile.substring(0, dbFile.length() - java.io.File.separator.length());  // remove final "/"
    }
    dbFile += ("_" + attempts) + java.io.File.separator + getContext().getDbFileName();
  }

  private void ensureDatabaseExists() {
    // Serialized on m_lockObj so two callers cannot create the file at the same time.
    synchronized (m_lockObj) {
      String dbFile = getContext().getDbFilePath();
      boolean exists = this.dbt.dbFileExistsReadWrite(); // -> exists, if empty->not exists, we will recreate
      boolean empty = true;
      // A file that exists but has zero length counts as missing and is created again.
      if (exists) {
        empty = (new File(dbFile).length() == 0);
      }
      if (!exists || empty) {
        log("create db file: " + dbFile);
        ensureDatabaseFolderExists(dbFile);

        DatabaseCreator dbc = new DatabaseCreator(getContext());
        dbc.createDb(dbFile);
        exists = this.dbt.dbFileExistsReadWrite();
        exists = false;
      }
    }
  }

  private void ensureDatabaseFolderExists(final String boomFile) {
    final File f = new File(boomFile);
    // Takes the folder part by removing the file name from the absolute path.
    String dirName = f.getAbsolutePath().replace(f.getName(), "");
    try {
      File dir = new File(dirName);
      if (!dir.exists()) {
        dir.mkdirs();
      }
    } catch (Exception ex) {}
  }

  private void ensureDatabaseVersion() throws Exception {
    try {
      updateDbToCurrentVersion();
    } catch (RuntimeException ex) {
      // if exception-> ensure db exists -> delete file and recreate empty db
      log(ex);
      log("deleting and creating new db file");
      final File f = new File(getContext().getDbFilePath());
      // If the broken file cannot be deleted, a checked Exception is thrown; initializeDatabase
      // catches it and returns false.
      if (!f.delete()) { // last: return error
        throw new Exception("Database file is corrupt or cannot be created");
      }
      try {
        ensureDatabaseExists();
        // now update table with latest version to have all columns
        updateDbToCurrentVersion();
      } catch (Exception ex1) {
        log(ex1);
      }
    }
  }

  public boolean initializeDatabase() {
    boolean dbInitOk = false;
    int attempts = 0;
    do {
      try {
        if (attempts > 0) {
          adaptDbFolderName(attempts);
        }
        ensureDatabaseExists();
        ensureDatabaseVersion();

        ++attempts;
        // Success means a connection can be obtained; any exception in a pass returns false
        // without further attempts.
        dbInitOk = this.dbt.getConnection() != null;
        log("Initializing DB file: " + getContext().getDbFilePath() + ", success = " + dbInitOk + ", attempt=" + attempts);
      } catch (Exception ex) {
        log(ex);
        return false;
      }
    } while (attempts < DB_CREATE_MAX_ATTEMPTS && !dbInitOk);
    return dbInitOk;
  }

  private void updateDbToCurrentVersion() {
    AppOptionsStore appOpt = AppOptionsStore.getInstance(getContext());
    String dbvers = appOpt.getOption(AppOptionsStore.OPT_DB_VERSION);
    // A stored value that is not numeric makes parseInt throw NumberFormatException, a
    // RuntimeException, which ensureDatabaseVersion answers by recreating the file.
    if (!dbvers.equals(Integer.toString(DbC.DB_VERSION))) {
      // update step by step from the stored version
      final DataBaseUpdater dbu = new DataBaseUpdater(getContext());
      dbu.updateFromVersion(Integer.parseInt(dbvers));
    }
  }
}
