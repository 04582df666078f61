package org.op.tools.misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip archive helpers.
 */
public class ZipTools {

	/**
	 * Extracts every entry of the archive below destDir, creating folders as needed and replacing
	 * existing files. Entries that would land outside destDir are refused.
	 */
	public static void unzip(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		try (ZipFile zf = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				File out = new File(dest, ze.getName()).getCanonicalFile();
				if (!out.toPath().startsWith(dest.toPath())) {
					throw new IOException("Zip entry outside of target folder: " + ze.getName());
				}
				if (ze.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					try (InputStream in = zf.getInputStream(ze)) {
						Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}
}
