/*
 * Injects faults for testing: exception() triggers an ArithmeticException through a division by
 * zero, and makeNull() returns null instead of its argument, each with a given probability
 * (default 0.01) and after logging to the root context. Because ENABLED is false, doError returns
 * false and neither call has any effect.
 */
package org.op.tools.general;

import java.util.Random;

import org.op.tools.app.ContextFactory;

public class RandomError
{
	private static final boolean ENABLED = false;
	private static final double PROB = 0.01;
	private static final Random RANDOM = new Random();

	static
	{
		RANDOM.setSeed(System.currentTimeMillis());
	}

	private static boolean doError(double prob)
	{
		if (!ENABLED)
			return false;
		// nextDouble lies in [0,1), so a probability of 0.01 fires on about one call in a hundred,
		// 0 never fires and 1 always fires.
		return RANDOM.nextDouble() < prob;
	}

	public static void exception()
	{
		exception(PROB);
	}

	public static void exception(double prob)
	{
		if (doError(prob))
		{
			ContextFactory.getRoot().log("**** RandomError -> throw Exception ****");
			int a = 1 / 0;
		}
	}

	public static Object makeNull(Object o)
	{
		return makeNull(o, PROB);
	}

	public static Object makeNull(Object o, double prob)
	{
		if (doError(prob))
		{
			ContextFactory.getRoot().log("**** RandomError -> return NULL ****");
			return null;
		}
		return o;
	}

}
