/*
 * Supplies the row key shared by the job database classes: the file name taken from the input
 * path, lowercased and quote-escaped, plus the file size; getFilePath escapes the full path
 * instead.
 */
package np.app.fixflick.db;

import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;
import org.op.video.job.Job;

public abstract class JobDb extends DbContextOwner {

	public JobDb(IContext ctx) {
		super(ctx);
	}

	protected String getFileName(Job j) {
		String fn = getContext().getTools().fileTools.getFileName(j.getInputFile().getFileName());
		return fn.toLowerCase().replace("'", "''");
	}

	protected String getFilePath(Job j) {
		return j.getInputFile().getFileName().replace("'", "''");
	}

	protected long getFileSize(Job j) {
		return j.getInputFile().getFileSize();
	}

}
