/*
 * Builds an uppercase SHA-1 hex digest of a license string. getHash joins product, license type
 * and user name, each uppercased, with '#' separators and appends the uppercased SHA-1 of a fixed
 * salt. It then hashes the joined text with getSha1, which hex-formats the digest bytes through
 * byteToHex.
 */
package org.op.tools.app.license;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.op.tools.app.ContextFactory;

class HashCodeGenerator
{
  	public static final String SEP = "#";
  
    private static String byteToHex(final byte[] hash)
    {
        Formatter formatter = new Formatter();
        for (byte b : hash)
        {
            // %02x keeps leading zeros, so byte 0x0a gives "0a" and the 20-byte SHA-1 digest gives
            // 40 characters.
            formatter.format("%02x", b);
        }
        final String str = formatter.toString();
        formatter.close();
        return str;
    }
    
    String getHash(String product, String licenseType, String username)
    {
        return getSha1(makeLicenseString(product, licenseType, username));
    }

    private String getSha1(final String txt)
    {
    	String sha1 = "";
      
        try
        {
          final MessageDigest crypt = MessageDigest.getInstance("SHA-1");
          crypt.reset();
          crypt.update(txt.getBytes("UTF-8"));
          sha1 = byteToHex(crypt.digest());
        }
        catch(final NoSuchAlgorithmException e)
        {
        	ContextFactory.getRoot().log(e);
        }
        catch(final UnsupportedEncodingException e) 
        {
        	ContextFactory.getRoot().log(e);
        }
        // If either exception is caught and logged, sha1 stays empty and an empty string is
        // returned.
        return sha1.toUpperCase();
    }

    private String makeLicenseString(String product, String licenseType, String username)
    {
      return toUpper(product) 
        	 + SEP 
        	 + toUpper(licenseType) 
             + SEP 
        	 + toUpper(username) 
        	 + SEP 
        	 + toUpper(getSha1("HASH_SALT_PLACEHOLDER"));
    }
    
    private String toUpper(final String s) {
    	// A null part throws NullPointerException.
    	return s.toUpperCase();
    }
}
