/*
 * Stores user camera calibrations as XML text in a database table and keeps the shared
 * CameraLibrary's user camera list in step with that table. saveCamera turns a CalibData into XML
 * with getXml and inserts it under a name. deleteCameras removes rows by name. Both then reload
 * the whole table into the library. loadCameras parses each row's XML back into a value map
 * through CameraLibrary and builds Camera objects from it; a row that fails is logged and skipped.
 * Writes hold the writer lock from dbs and release it in finally, while reads do not take it.
 */
package np.app.fixflick.usercalib;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.db.DbC;

import org.apache.commons.lang3.StringEscapeUtils;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UserCameras extends DbContextOwner
{
	public UserCameras(IContext ctx)
	{
		super(ctx);
	}

	/**
	 * Removes every row whose name column equals name. Single quotes are doubled to stay inside
	 * the SQL literal, so cam'1 is matched as 'cam''1'. Errors are logged rather than thrown, and
	 * the writer lock is released in finally.
	 */
	private void deleteCamera(String name)
	{
		try
		{
			dbs.acquireWriter();
			Connection conn = dbt.getConnection();
			Statement command = conn.createStatement();
			try
			{
				String sql = "DELETE FROM " + DbC.T_CALIBS_C + " WHERE " + DbC.C_C_NAME + "='" + name.replace("'", "''") + "';";
				command.execute(sql);
			}
			finally
			{
				dbt.close(command);
			}
		}
		catch (Exception ex)
		{
			log(ex);
		}
		finally
		{
			dbs.releaseWriter();
		}
	}

	/**
	 * Each name is deleted in its own locked step, and a failure is logged by deleteCamera, so the
	 * remaining names are still processed. The library is reloaded once at the end.
	 */
	public void deleteCameras(List<String> names)
	{
		for (String n : names)
		{
			deleteCamera(n);
		}
		updateCameraLibrary();
	}

	/**
	 * fx and fy come from the diagonal of the 3x3 camera matrix and cx and cy from its last
	 * column. k1 and k2 are read from the first two rows of the distortion column without a row
	 * check. p1, p2 and k3 fall back to 0 when that column has fewer than 3, 4 or 5 rows, so a
	 * 4-row matrix yields p2 from row 3 and k3 = 0.
	 */
	public String getXml(String name, CalibData calibData)
	{
		// The calibration size is rounded to whole pixels, so 1919.6 becomes 1920.
		int w = (int) Math.round(calibData.calibSize.width);
		int h = (int) Math.round(calibData.calibSize.height);
		double fx = calibData.camera.get(0, 0)[0];
		double fy = calibData.camera.get(1, 1)[0];
		double cx = calibData.camera.get(0, 2)[0];
		double cy = calibData.camera.get(1, 2)[0];
		double k1 = calibData.distortionCoeffs.get(0, 0)[0];
		double k2 = calibData.distortionCoeffs.get(1, 0)[0];
		double p1 = 0;
		if (calibData.distortionCoeffs.rows() >= 3)
		{
			p1 = calibData.distortionCoeffs.get(2, 0)[0];
		}
		double p2 = 0;
		if (calibData.distortionCoeffs.rows() >= 4)
		{
			p2 = calibData.distortionCoeffs.get(3, 0)[0];
		}
		double k3 = 0;
		if (calibData.distortionCoeffs.rows() >= 5)
		{
			k3 = calibData.distortionCoeffs.get(4, 0)[0];
		}
		// Only the name is XML-escaped; numbers use Java's default double text. loadCameras later
		// reads w and h from the map filled by parsing this calibration element.
		String xml = "<root>" + "<calibration id=\"" + StringEscapeUtils.escapeXml10(name) + "\">" + "<w>" + w + "</w>" + "<h>" + h + "</h>" + "<fx>" + fx + "</fx>"
				+ "<fy>" + fy + "</fy>" + "<cx>" + cx + "</cx>" + "<cy>" + cy + "</cy>" + "<k1>" + k1 + "</k1>" + "<k2>" + k2 + "</k2>"
				+ "<p1>" + p1 + "</p1>" + "<p2>" + p2 + "</p2>" + "<k3>" + k3 + "</k3>" + "</calibration>" + "</root>";
		return xml;
	}

	/**
	 * Runs a full loadCameras and keeps each camera's getCamera value, in the row order of that
	 * query.
	 */
	public List<String> loadCameraNames()
	{
		List<String> camNames = new ArrayList<String>();
		List<Camera> cameras = loadCameras();
		for (Camera c : cameras)
		{
			camNames.add(c.getCamera());
		}
		return camNames;
	}

	/**
	 * Returns an empty list when there is no connection; otherwise one Camera for each row whose
	 * XML parses.
	 */
	public List<Camera> loadCameras()
	{
		List<Camera> cameras = new ArrayList<Camera>();
		Connection conn = dbt.getConnection();
		if (conn == null)
		{
			log("loadCameras() -> connection==NULL");
			return cameras;
		}
		Statement command = null;
		try
		{
			command = conn.createStatement();
			String sql = "SELECT * FROM " + DbC.T_CALIBS_C;
			ResultSet rs = command.executeQuery(sql);
			try
			{
				while (rs.next())
				{
					try
					{
						// Columns are read by position: column 2 is the name and column 3 the XML.
						// SELECT * therefore depends on the table's column order.
						String name = rs.getString(2);
						String xml = rs.getString(3);
						StringReader xmlReader = new StringReader(xml);
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// stored calibrations never contain a DOCTYPE; refuse external entities
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						Document dom = dbf.newDocumentBuilder()
								.parse(new InputSource(xmlReader));

						// Only the first calibration element is used, which matches the single
						// element getXml writes.
						Node calibrations = dom.getDocumentElement().getElementsByTagName("calibration").item(0);
						HashMap<String, Double> calibValues = new HashMap<String, Double>();
						CameraLibrary.getInstance(getContext()).parseCalibrationNode(calibrations, calibValues);
						CalibData cd = new CalibData(getContext(), calibValues);
						// A missing w or h is null and fails when unboxed into Size. The catch
						// below then logs it and skips the row.
						Camera c = new Camera(getContext(), name, "", new Size(calibValues.get("w"), calibValues.get("h")), 1.0, name, "",
								cd);
						cameras.add(c);
					}
					catch (Exception ex)
					{
						log(ex);
					}
				}
			}
			finally
			{
				dbt.close(rs);
			}
		}
		catch (Exception ex)
		{
			log(ex);
		}
		finally
		{
			dbt.close(command);
		}
		return cameras;
	}

	/**
	 * A failed insert is logged inside the private saveCamera and does not propagate, so the
	 * library refresh still runs.
	 */
	public void saveCamera(String name, CalibData calibData)
	{
		try
		{
			String xml = getXml(name, calibData);
			saveCamera(name, xml);
			updateCameraLibrary();
		}
		catch (Exception ex)
		{
			getContext().getApp();
			log(ex);
		}
	}

	/**
	 * Both name and XML have single quotes doubled before being placed in the INSERT literals. The
	 * statement runs while the writer lock is held.
	 */
	private void saveCamera(String name, String xml)
	{
		try
		{
			dbs.acquireWriter();
			Connection conn = dbt.getConnection();
			Statement command = conn.createStatement();
			try
			{
				String sql = "INSERT INTO " + DbC.T_CALIBS_C + " ( " + DbC.C_C_NAME + ", " + DbC.C_C_XML + " ) VALUES " + "('"
						+ name.replace("'", "''") + "','" + xml.replace("'", "''") + "')";
				command.execute(sql);
			}
			finally
			{
				dbt.close(command);
			}
		}
		catch (Exception ex)
		{
			log(ex);
		}
		finally
		{
			dbs.releaseWriter();
		}
	}

	/**
	 * Replaces the singleton library's user cameras with a fresh load of the whole table.
	 */
	private void updateCameraLibrary()
	{
		CameraLibrary.getInstance(getContext()).setCamsUser(loadCameras());
	}

}
