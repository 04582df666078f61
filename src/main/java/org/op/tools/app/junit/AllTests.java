/*
 * JUnit tests with two empty cases; testKey runs KeyChecker.isValidKey on a one-letter key.
 */
package org.op.tools.app.junit;

import org.junit.Test;
import org.op.tools.app.license2.KeyChecker;

public class AllTests {

	  @Test
	  public void genKeys() {
	  }	  

	  @Test
	  public void keysToFiles() throws Exception {
	  }  
	  
  @Test
  public void testKey() {
    String k = "x";
    
    KeyChecker kc = new KeyChecker();
    // The result is discarded, so the test passes unless the call throws.
    kc.isValidKey(new String[]{"sampleapp"}, k);
  }

}
