/*
 * Asks OsTools for a writable folder under a unique name. The folder must end with a separator,
 * exist, lie under the user's home and be found again by a second call, and it is removed
 * afterwards. On Linux the test also checks that neither Windows nor Mac is reported.
 */
package org.op.tools.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.op.tools.app.ContextFactory;

/** The program's folder (database, lock, logs) and the OS choice the ffmpeg lookup rests on. */
public class OsToolsTest {

	@Test
	public void writableDirIsCreatedUnderUserHomeWithTrailingSeparator() {
		OsTools os = new OsTools(ContextFactory.getRoot());
		String name = "OsToolsTest " + System.nanoTime();
		String dir = os.getWritableDir(name);
		try {
			assertTrue(dir, dir.endsWith(name + File.separator));
			assertTrue(dir, new File(dir).isDirectory());
			assertTrue(dir, dir.startsWith(new File(System.getProperty("user.home")).getAbsolutePath() + File.separator));
			assertEquals("a second call finds the same folder", dir, os.getWritableDir(name));
		} finally {
			new File(dir).delete();
		}
		// The OS flags are checked only on Linux, where both answers are known.
		if (System.getProperty("os.name").startsWith("Linux")) {
			assertFalse(os.isOsWindows());
			assertFalse(os.isOsMac());
		}
	}
}
