package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;

class DatabaseCreator extends DbContextOwner {
	/**
	 * Serializes createDb calls on this instance.
	 */
	private final Object m_lockObj = new Object();

	public DatabaseCreator(IContext ctx) {
		super(ctx);
	}

	public void createDb(String jobFileName) {
		synchronized (m_lockObj) {
			try {
				// A failed delete is only logged; table creation still proceeds.
				dbt.deleteDbFile();
			} catch (Exception ex) {
				log(ex);
			}
			createTables(jobFileName);

			// Runs even if a table was not created, because createTables catches its own errors.
			AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_DB_VERSION, "1");
		}
	}

	private void createTableAppOptions(Connection connection) {
		log("createTableAppOptions");
		Statement command = null;
		try {
			command = connection.createStatement();
			String sql = "CREATE TABLE " + OptDbC.T_APPOPTIONS_AO + " ( " +
					OptDbC.C_AO_ID + " integer not null primary key, " +
					OptDbC.C_AO_VALUE + " varchar(255))";
			command.execute(sql);
		} catch (Exception ex) {
			log(ex);
		} finally {
			dbt.close(command);
		}
	}

	private void createTableMiscData(Connection connection) {
		log("createTableUiOptions");
		Statement command = null;
		try {
			command = connection.createStatement();
			String sql = "CREATE TABLE " + OptDbC.T_MISCDATA_MD + " ( " +
					OptDbC.C_MD_ID + " integer not null primary key, " +
					OptDbC.C_MD_VALUE + " varchar(2000))";
			command.execute(sql);
		} catch (Exception ex) {
			log(ex);
		} finally {
			dbt.close(command);
		}
	}

	private void createTables(String jobFileName) {
		Connection connection = null;
		try {
			// The writer lock is released in finally, so it is freed even if getting the
			// connection throws.
			dbs.acquireWriter();
			connection = dbt.getConnection();
			if (connection != null) {
				setPragmaOptions(connection);
				createTableAppOptions(connection);
				createTableUiOptions(connection);
				createTableMiscData(connection);
			} else {
				log("createTables() -> connection==NULL");
			}
		} catch (Exception ex) {
			log(ex);
		} finally {
			dbs.releaseWriter();
		}
	}

	private void createTableUiOptions(Connection connection) {
		log("createTableUiOptions");
		Statement command = null;
		try {
			command = connection.createStatement();
			String sql = "CREATE TABLE " + OptDbC.T_UIOPTIONS_UO + " ( " +
					OptDbC.C_UO_ID + " integer not null primary key, " +
					OptDbC.C_UO_VALUE + " varchar(255))";
			command.execute(sql);
		} catch (Exception ex) {
			log(ex);
		} finally {
			dbt.close(command);
		}
	}

	private void setPragmaOptions(Connection connection) {
		log("setPragmaOptions");
		Statement command = null;
		try {
			command = connection.createStatement();
			String sql = "PRAGMA temp_store = 2;";
			command.execute(sql);
			// Closed here because the variable is reassigned; finally only closes the second
			// statement.
			command.close();

			command = connection.createStatement();
			sql = "PRAGMA page_size = 2048;";
			command.execute(sql);
		} catch (Exception ex) {
			log(ex);
		} finally {
			dbt.close(command);
		}
	}

}
