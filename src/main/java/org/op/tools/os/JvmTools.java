package org.op.tools.os;

/**
 * Access to the parameters the JVM was started with.
 */
public class JvmTools {

	/**
	 * @param param	a -D parameter, e.g. "-Dlqd.opt.face" (the "-D" may be left out)
	 * @return its value, or null if it was not given
	 */
	public String getParamVal(String param) {
		String name = param.startsWith("-D") ? param.substring(2) : param;
		return System.getProperty(name);
	}
}
