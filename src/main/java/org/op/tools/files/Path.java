/*
 * Joins a folder and file name, adding the platform separator only when it is missing.
 */
package org.op.tools.files;

import java.io.File;

public class Path
{
	public static String combine(String path, String filename)
	{
		if (!path.endsWith(File.separator))
		{
			path += File.separator;
		}
		return path + filename;
	}
}
