/*
 * Declares key generation for an app name, with an empty body.
 */
package org.op.tools.app.license2;

public class KeyGenerator {

  public void genKeys(String appname)
  {
  }

}
