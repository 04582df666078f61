/*
 * Immutable pair of two strings.
 */
package org.op.tools.misc;

public class TwoValuesStrStr 
{
	public final String str1, str2;
	public TwoValuesStrStr(String s1, String s2)
	{
		str1 = s1;
		str2 = s2;
	}
}
