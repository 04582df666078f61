/*
 * String helpers: encrypt and decrypt hand the text and password to a new Jasypt
 * StandardPBEStringEncryptor on each call, and cpfs turns text into another string.
 */
package org.op.tools.cr;

import java.io.UnsupportedEncodingException;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class CryptTools {
	public static String toAscii(String text) {
		byte[] b = new byte[0];
		try {
			b = text.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String(b);
	}

	/**
	 * Lowercases the text, converts it to ASCII, reverses it and prefixes String's class name, so
	 * "Ab" becomes "java.lang.Stringba".
	 */
	public static String cpfs(String text) {
		String pwdseed2 = text.toLowerCase();
		pwdseed2 = toAscii(pwdseed2);
		String pwd = new StringBuffer(pwdseed2).reverse().toString();
		pwd = pwd.getClass().getName() + pwd;

		return toAscii(pwd);
	}

	public static String decrypt(String text, String password) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(password);
		return encryptor.decrypt(text);
	}

	public static String encrypt(String text, String password) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(password);
		return encryptor.encrypt(text);
	}

}
