/*
 * Checks license keys in two ways. isSpecialOrPromoLicense accepts an uppercased key that starts
 * with SPK and contains both the app version's digits and the first six hex characters of SHA-256
 * of the app name and version. isValidKey accepts a key equal to the uppercase SHA-256 hex of
 * appname_cnt_i for some i below MAXCOUNT. It remembers each outcome in static lists shared by
 * every instance.
 */
package org.op.tools.app.license2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;

public class KeyChecker 
{

  /**
   * These lists are safe for concurrent reads and writes, and they only ever grow.
   */
  private static List<String> knownInvalidKeys = new CopyOnWriteArrayList<String>();
  private static List<String> knownValidKeys = new CopyOnWriteArrayList<String>();


  public boolean isSpecialOrPromoLicense(JavaApplication app, String key) 
  {
    try 
    {
      key = String.valueOf(key).toUpperCase();

      // check if SPK is at beginning.
      if ( !key.startsWith("SPK") ) { return false; }

      // check if current version number is contained
      String ver = new StringTools(app.getContext()).keepNumbers(app.getAppDesc().appVersion);
      if ( !key.contains(ver) ) { return false; }

      // check if hash is ok.
      String str = app.getAppDesc().appName+" "+app.getAppDesc().appVersion;
      String sha256 = DigestUtils.sha256Hex(str).toUpperCase();
      String keyhash = sha256.substring(0, 6);
      return key.contains( keyhash );
    } 
    catch(Exception ex) 
    {
      app.getContext().log(ex);
      return false;    
    }
  }


  public static final int MAXCOUNT = 250000; 

  public boolean isValidKey(String[] appnames, String key)
  {
    // String.valueOf turns a null key into "null" instead of throwing.
    key = String.valueOf(key).toUpperCase().trim();

    if ( knownInvalidKeys.contains(key) ) { return false; }
    if ( knownValidKeys.contains(key) ) { return true; }

    for (String appname : appnames) 
    {
      // A miss hashes MAXCOUNT strings per app name, so the caches spare repeat lookups that cost.
      for(int i=0;i<MAXCOUNT;i++)
      {
        String count = appname+"_cnt_"+i;
        String sha256 = DigestUtils.sha256Hex(count).toUpperCase();
        if ( sha256.equals( key ) )
        { 
          knownValidKeys.add(sha256);
          return true;
        };
      }
    }

    knownInvalidKeys.add(key);
    return false;
  }

}
