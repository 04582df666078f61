/*
 * Reads a job's saved state from its settings row, keyed by file name and size. readSettings
 * parses the stored XML into the job, restores the serialized analysis and additional data under
 * the job's write lock, and appends a SavedJobData snapshot; getDbId returns the row id. Both run
 * under the db semaphore, and -1 or false means no row, no permit or an error.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.op.tools.app.IContext;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobAdditionalData;
import org.op.video.job.JobAnalysisData;
import org.op.video.job.PersistableJobData;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobReader extends JobDb {

	public JobReader(IContext ctx) {
		super(ctx);
	}

	public long getDbId(Job j) {
		Connection conn = dbt.getConnection();

		try {
			if (!dbt.semaAcquire())
				return -1;
			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try {
				String sql = "SELECT " + DbC.C_S_ID + " FROM " + DbC.T_SETTINGS_S + " WHERE " + DbC.C_S_FILENAME
						+ " = '" + String.valueOf(getFileName(j)).replace("'", "''") + "' AND " + DbC.C_S_FILESIZE + " = " + getFileSize(j) + ";";
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					// Returning here still runs both finally blocks, closing the result set and
					// releasing the semaphore.
					return rs.getLong(1);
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
			dbt.semaRelease();
		}

		return -1;
	}

	/**
	 * XML holding only an empty job element counts as no saved settings, like null or an empty
	 * string.
	 */
	private boolean isEmpty(String xml) {
		return ((xml == null) || (xml.length() == 0) || xml.equals("<job></job>"));
	}

	@SuppressWarnings("unchecked")
	protected void readPersistedData(PersistableJobData data, byte[] bytes) {

		if (null == bytes)
			return;

		try {
			HashMap<String, Object> map = (HashMap<String, Object>) SerializerTools.getObject(bytes);
			// A failed deserialization or cast is ignored and leaves data as it was.
			if (data != null) {
				data.setPersistedData(map);
				// Loaded data matches the database, so it starts clean.
				data.setDirty(false);
			}
		} catch (Exception e) {
		}
	}

	public boolean readSettings(Job j) {
		Connection conn = dbt.getConnection();

		boolean loaded = false;
		try {
			if (!dbt.semaAcquire())
				return false;
			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try {
				String sql = "SELECT " + DbC.C_S_XML + ", " + DbC.C_S_DATA + ", " + DbC.C_S_DATA_ADDITIONAL + " FROM "
						+ DbC.T_SETTINGS_S + " WHERE " + DbC.C_S_FILENAME + " = '" + String.valueOf(getFileName(j)).replace("'", "''") + "' AND "
						+ DbC.C_S_FILESIZE + " = " + getFileSize(j) + ";";
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					String xml = rs.getString(1);
					// An empty XML leaves the job untouched and reports not loaded.
					if (isEmpty(xml))
						return false;

					JobXml jx = new JobXml(getContext());
					jx.parseXml(j, xml, true);

					synchronized (j.getSyncWriteData()) {
						try {
							JobAnalysisData analysisData = j.getAnalysisData();
							byte[] bytes = rs.getBytes(DbC.C_S_DATA);
							readPersistedData(analysisData, bytes);
						} catch (Exception e) {
						}

						try {
							JobAdditionalData additionalData = j.getAdditionalData();
							byte[] bytes = rs.getBytes(DbC.C_S_DATA_ADDITIONAL);
							readPersistedData(additionalData, bytes);
							// Additional data is marked dirty right after loading, and the
							// snapshot pairs it with this XML as a saved state that later undo
							// steps compare against.
							additionalData.setDirty(true);
							j.getSavedData().add(new SavedJobData(xml, additionalData));
						} catch (Exception e) {
						}
					} // synchronized

					loaded = true;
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
			dbt.semaRelease();
		}

		return loaded;
	}
}
