package org.op.tools.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantLock;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

/**
 * Access to the context's SQLite file (ctx.getDbFilePath()): one shared connection, opened on
 * first use and kept open (callers never close it), plus a lock that serialises the readers and
 * writers of the program's own tables.
 */
public class DbTools extends ContextOwner {
	private static final SingletonsPerContext<DbTools> theInstances = new SingletonsPerContext<>();

	public static synchronized DbTools getInstance(IContext ctx) {
		DbTools dbt = theInstances.get(ctx);
		if (dbt == null) {
			dbt = new DbTools(ctx);
			theInstances.put(ctx, dbt);
		}
		return dbt;
	}

	private Connection connection = null;

	/**
	 * Reentrant and owned by a thread, so a semaRelease without a successful semaAcquire (callers
	 * release in finally even when the acquire failed) does nothing.
	 */
	private final ReentrantLock sema = new ReentrantLock();

	private DbTools(IContext ctx) {
		super(ctx);
	}

	/**
	 * The shared connection, opened (and the file created) on first use or after it was closed.
	 *
	 * @return the connection, or null if the database cannot be opened
	 */
	public synchronized Connection getConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection("jdbc:sqlite:" + getContext().getDbFilePath());
			}
			return connection;
		} catch (Exception ex) {
			log(ex);
			connection = null;
			return null;
		}
	}

	/**
	 * True if the database file exists and can be read and written.
	 */
	public boolean dbFileExistsReadWrite() {
		File f = new File(getContext().getDbFilePath());
		return f.isFile() && f.canRead() && f.canWrite();
	}

	/**
	 * Closes the shared connection, then deletes the file.
	 *
	 * @return true if the file is gone afterwards
	 */
	public synchronized boolean deleteDbFile() {
		closeConnection();
		File f = new File(getContext().getDbFilePath());
		return !f.exists() || f.delete();
	}

	private void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
			log(ex);
		}
		connection = null;
	}

	/**
	 * Null-safe, errors are ignored.
	 */
	public void close(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Null-safe, errors are ignored.
	 */
	public void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Waits for exclusive use of the tables.
	 *
	 * @return false if the thread was interrupted while waiting
	 */
	public boolean semaAcquire() {
		try {
			sema.lockInterruptibly();
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Ends one semaAcquire of the calling thread; does nothing if the thread holds none.
	 */
	public void semaRelease() {
		if (sema.isHeldByCurrentThread()) {
			sema.unlock();
		}
	}
}
