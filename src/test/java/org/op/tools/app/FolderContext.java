package org.op.tools.app;

import java.io.File;

/**
 * Test context whose files (lock file, database "test.db") lie in a folder of the test's choosing,
 * so a test never touches the program's own folder.
 */
public class FolderContext extends LoggingContext {

	private final String folder;

	public FolderContext(File folder) {
		super(null);
		this.folder = folder.getAbsolutePath() + File.separator;
	}

	@Override
	public String getFilesPath() {
		return folder;
	}

	@Override
	public String getDbFileName() {
		return "test.db";
	}
}
