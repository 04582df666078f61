/*
 * Reads cached metadata for a job from the settings row matched by file name and size: either a
 * thumbnail with its original size and type, or a text. Each read takes the db semaphore, returns
 * null if it is not granted, and releases it only when it was taken. Errors are logged and give
 * null, so null means nothing cached.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.meta.CachedTumbnail;
import org.op.video.meta.FileMetaReaderPhoto;
import org.op.video.meta.ICachedFileMetaReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class JobCachedMetaReader extends CvDbContextOwner implements ICachedFileMetaReader {
	/**
	 * Gives the file name and size, so the key matches JobReader's.
	 */
	JobReader jr = new JobReader(getContext());

	public JobCachedMetaReader(IContext ctx) {
		super(ctx);
	}

	@Override
	public CachedTumbnail readMetaThumbnail(Job j) {

		Connection conn = dbt.getConnection();
		CachedTumbnail tumbnail = null;
		boolean acquired = false;
		try {
			// The assignment in the condition records whether the permit was taken, which the
			// finally block checks.
			if (!(acquired = dbt.semaAcquire()))
				return tumbnail;
			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try {
				String sql = "SELECT " + DbC.C_S_META_THUMB + ", " + DbC.C_S_META_THUMB_ORIGW + ", "
						+ DbC.C_S_META_THUMB_ORIGH + ", " + DbC.C_S_TYPE + " FROM " + DbC.T_SETTINGS_S + " WHERE "
						+ DbC.C_S_FILENAME + " = '" + jr.getFileName(j).replace("'", "''") + "' AND " + DbC.C_S_FILESIZE + " = "
						+ jr.getFileSize(j) + ";";
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					Mat m = null;
					byte[] bytes = rs.getBytes(DbC.C_S_META_THUMB);
					if (bytes != null && bytes.length > 0) {
						// Decoding follows the same flag the writer uses, which stores PNG bytes
						// when it is set and JPEG otherwise.
						if (FileMetaReaderPhoto.FORCE_LOAD_BGRA_THUMBNAIL)
							m = cvt.fromBytesBgra(bytes);
						else
							m = cvt.fromBytes(bytes);
					}
					if (!cvt.isEmpty(m)) {
						int w = rs.getInt(DbC.C_S_META_THUMB_ORIGW);
						int h = rs.getInt(DbC.C_S_META_THUMB_ORIGH);
						String type = rs.getString(DbC.C_S_TYPE);
						// A thumbnail row with no type gives null; the finally blocks still run.
						if (type == null)
							return tumbnail;
						tumbnail = new CachedTumbnail(m, new Size(w, h), type);
					}
				}
			} catch (Exception ex) {
				log(ex);
			} finally {
				dbt.close(rs);
				dbt.close(stmt);
			}
		} catch (Exception e) {
			log(e);
		} finally {
			if (acquired)
				dbt.semaRelease();
		}

		return tumbnail;
	}

	@Override
	public String readMetaTxt(Job j) {
		String meta = null;
		Connection conn = dbt.getConnection();

		boolean acquired = false;
		try {
			if (!(acquired = dbt.semaAcquire()))
				return meta;
			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try {
				String sql = "SELECT " + DbC.C_S_META_TXT + " FROM " + DbC.T_SETTINGS_S + " WHERE " + DbC.C_S_FILENAME
						+ " = '" + jr.getFileName(j).replace("'", "''") + "' AND " + DbC.C_S_FILESIZE + " = " + jr.getFileSize(j) + ";";
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					// Only the first matching row is read; no row or a NULL column gives null.
					meta = rs.getString(1);
				}
			} catch (Exception ex) {
				log(ex);
			} finally {
				dbt.close(rs);
				dbt.close(stmt);
			}
		} catch (Exception e) {
			log(e);
		} finally {
			if (acquired)
				dbt.semaRelease();
		}
		return meta;
	}

}
