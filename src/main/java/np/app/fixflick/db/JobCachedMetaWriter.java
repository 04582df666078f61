/*
 * Stores cached metadata into a job's settings row, matched by file name and size: either a
 * thumbnail scaled down to fit 200 by 200 together with the full image's size and type, or a text.
 * Each write calls jw.ensureExists first, then runs one UPDATE under the db semaphore, which is
 * released in finally only if it was taken; errors are logged, not thrown.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.meta.FileMetaReaderPhoto;
import org.op.video.meta.ICachedFileMetaWriter;
import org.opencv.core.Mat;

public class JobCachedMetaWriter extends CvDbContextOwner implements ICachedFileMetaWriter {

	JobWriter jw = new JobWriter(getContext());

	public JobCachedMetaWriter(IContext ctx) {
		super(ctx);
	}

	@Override
	public void writeMetaThumbnail(Job j, Mat m) {
		jw.ensureExists(j);

		Connection conn = dbt.getConnection();
		// No connection skips the write before the semaphore is touched.
		if (conn == null)
			return;
		PreparedStatement command = null;
		boolean acquired = false;
		try {

			if (!(acquired = dbt.semaAcquire()))
				return;
			// Only the image bytes are bound as a parameter. The size and type are concatenated;
			// the name is stored quote-escaped, so it is escaped again for the literal.
			String sql = "UPDATE " + DbC.T_SETTINGS_S + " SET " + DbC.C_S_META_THUMB + "= ?, "
					+ DbC.C_S_META_THUMB_ORIGW + "=" + m.width() + ", " + DbC.C_S_META_THUMB_ORIGH + "=" + m.height()
					+ ", " + DbC.C_S_TYPE + "='" + jw.getType(j) + "' " + " WHERE " + DbC.C_S_FILENAME + " = '"
					+ jw.getFileName(j).replace("'", "''") + "' AND " + DbC.C_S_FILESIZE + " = " + jw.getFileSize(j) + ";";
			command = conn.prepareStatement(sql);

			// The width and height stored are those of the full image m, while the blob holds only
			// this small copy.
			Mat smallMat = cvt.resize(m, cvt.fitIn(m.size().width, m.size().height, 200, 200));

			byte[] image = cvt.getBytes(smallMat, ".jpg");
			// With the flag set the JPEG bytes are replaced by PNG, which the reader decodes with
			// fromBytesBgra.
			if (FileMetaReaderPhoto.FORCE_LOAD_BGRA_THUMBNAIL)
				image = cvt.getBytes(smallMat, ".png");

			command.setBytes(1, image);
			command.executeUpdate();
			cvt.release(smallMat);
		} catch (Exception ex) {
			log(ex);
		} finally {
			dbt.close(command);
			if (acquired)
				dbt.semaRelease();
		}
	}

	@Override
	public void writeMetaTxt(Job j, String meta) {
		jw.ensureExists(j);

		Connection conn = dbt.getConnection();
		if (conn == null)
			return;
		PreparedStatement command = null;
		boolean acquired = false;
		try {
			if (!(acquired = dbt.semaAcquire()))
				return;
			// Single quotes are doubled because the text is concatenated; a null meta throws and
			// is only logged.
			String sql = "UPDATE " + DbC.T_SETTINGS_S + " SET " + DbC.C_S_META_TXT + "= '"
					+ meta.replace("'", "''") + "' WHERE " + DbC.C_S_FILENAME + " = '" + jw.getFileName(j).replace("'", "''")
					+ "' AND " + DbC.C_S_FILESIZE + " = " + jw.getFileSize(j) + ";";
			command = conn.prepareStatement(sql);
			command.executeUpdate();
		} catch (Exception ex) {
			log(ex);
		} finally {
			dbt.close(command);
			if (acquired)
				dbt.semaRelease();
		}
	}
}
