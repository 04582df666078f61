/*
 * Loads the job history: every settings row, newest save first, becomes a JobTrace with path,
 * size, type, decoded thumbnail and save time. The whole query runs under the db semaphore, and an
 * empty list is returned when the permit is not granted or the query fails.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class JobHistoryReader extends CvDbContextOwner {

	public JobHistoryReader(IContext ctx) {
		super(ctx);
	}

	private void load(List<JobTrace> history) {

		Connection conn = dbt.getConnection();

		try {
			if (!dbt.semaAcquire())
				return;

			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try {
				String sql = "SELECT " + DbC.C_S_FILEPATH + ", " + DbC.C_S_FILESIZE + ", " + DbC.C_S_META_THUMB + ", "
						+ DbC.C_S_TYPE + ", " + DbC.C_S_LASTSAVE + " FROM " + DbC.T_SETTINGS_S + " ORDER BY "
						+ DbC.C_S_LASTSAVE + " DESC;";
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					try {
						String file = rs.getString(DbC.C_S_FILEPATH);
						long size = rs.getLong(DbC.C_S_FILESIZE);

						byte[] bytes = rs.getBytes(DbC.C_S_META_THUMB);
						// Rows without thumbnail bytes are left out, and a row that fails to read
						// is skipped silently so one bad row does not end the scan.
						if (bytes != null && bytes.length > 0) {
							Mat m = cvt.fromBytes(bytes);
							String type = rs.getString(DbC.C_S_TYPE);
							long lastSave = rs.getLong(DbC.C_S_LASTSAVE);
							JobTrace jt = new JobTrace(getContext(), file, size, type, m, lastSave);
							history.add(jt);
						}
					} catch (Exception e) {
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
			dbt.semaRelease();
		}

	}

	public List<JobTrace> readJobsHistory() {
		List<JobTrace> history = new ArrayList<>();

		load(history);

		return history;
	}

}
