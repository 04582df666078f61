package org.op.tools.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 checksums of downloaded files.
 */
public class MD5 {

	/**
	 * @return the MD5 of the file's content as lower-case hex
	 */
	public static String getMD5(String file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return DigestUtils.md5Hex(in);
		}
	}
}
