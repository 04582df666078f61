/*
 * Takes one DbTools on a temporary folder through opening, deleting and reopening, and checks the
 * file on disk and the connection state after each step.
 */
package org.op.tools.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.FolderContext;

/** Opening creates the file; deleting closes the shared connection, and the next use starts afresh. */
public class DbToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensDeletesAndRecreatesTheFile() throws Exception {
		// The file does not exist until the first connection is opened.
		DbTools dbt = DbTools.getInstance(new FolderContext(tmp.getRoot()));
		File f = new File(tmp.getRoot(), "test.db");
		assertFalse(dbt.dbFileExistsReadWrite());

		Connection c = dbt.getConnection();
		assertNotNull(c);
		// Table T marks the first database, so finding no T later shows that the second one is
		// new.
		c.createStatement().execute("CREATE TABLE T (A integer)");
		assertTrue(f.isFile());
		assertTrue(dbt.dbFileExistsReadWrite());

		assertTrue(dbt.deleteDbFile());
		assertFalse(f.exists());
		assertTrue("the old connection is closed", c.isClosed());

		// After the delete, getConnection opens a new file instead of handing back the closed
		// connection.
		Connection c2 = dbt.getConnection();
		assertTrue(f.isFile());
		try (ResultSet rs = c2.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE name='T'")) {
			assertFalse("a new, empty database", rs.next());
		}
	}
}
