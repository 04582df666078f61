/*
 * Immutable pair of one string and one double.
 */
package org.op.tools.misc;

public class TwoValuesStrDbl 
{
	public final String str;
	public final double dbl;
	
	public TwoValuesStrDbl(String s, double d)
	{
		str = s;
		dbl = d;
	}
}
