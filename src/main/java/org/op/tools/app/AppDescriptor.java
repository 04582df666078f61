/*
 * Loads application metadata from a properties resource into public fields. The Windows file is
 * read on Windows and the Mac file everywhere else. If reading fails, the exception is logged
 * through the root context and the fields stay null.
 */
package org.op.tools.app;

import java.io.InputStream;
import java.util.Properties;

import org.op.tools.os.OsTools;

public class AppDescriptor {
	public String folderName;
	public String dbFile;

	public String appName;
	public String appVersion;
	public String appIcon;
	public String appProdId;
	public String edition;
	
	public String appRegFix;
	
	public AppDescriptor(String propFileWin, String propFileMac) {
		try {
			Properties p = new Properties();

			String propfile = propFileMac;
			if(new OsTools(ContextFactory.getRoot()).isOsWindows()) propfile = propFileWin;
			
			InputStream stream = getClass().getResourceAsStream(propfile);
			p.load(stream);
			stream.close();
	
			folderName = p.getProperty("foldername");
			// The database file name is dbname plus ".db3", e.g. "media" gives "media.db3". A
			// missing key gives "null.db3".
			dbFile = p.getProperty("dbname")+".db3";

			appName = p.getProperty("appname");
			appVersion = p.getProperty("appver");
			appRegFix = p.getProperty("appregfix");
			appIcon = p.getProperty("appicon");
			appProdId = p.getProperty("prodid");
			edition = p.getProperty("edition");
		} catch (Exception ex) {
			ContextFactory.getRoot().log(ex);
		}
	}
}
