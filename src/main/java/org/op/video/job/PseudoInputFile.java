/*
 * Describes an input that carries only a name and a FileCollectionJob, with no file data of its
 * own. It reports a size of zero, empty size text, and a read name built from the MULTI: prefix
 * followed by that name.
 */
package org.op.video.job;

import org.op.tools.app.IContext;

public class PseudoInputFile extends InputFile {
	public static final String MULTI = "MULTI:";
	private final String name;
	private final FileCollectionJob job;

	PseudoInputFile(IContext ctx, FileCollectionJob fcj) {
		super(ctx);
		// With an empty name, getReadFileName returns the bare prefix.
		this.name = "";
		this.job = fcj;
	}

	PseudoInputFile(IContext ctx, String fileName, FileCollectionJob fcj) {
		super(ctx);
		this.name = fileName;
		this.job = fcj;
	}

	@Override
	public String getFileName() {
		return this.name;
	}

	@Override
	public long getFileSize() {
		return 0;
	}

	@Override
	public String getFileSizeStr() {
		return "";
	}

	@Override
	public String getReadFileName() {
		return MULTI+this.name;
	}
}
