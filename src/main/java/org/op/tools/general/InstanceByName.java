/*
 * Builds objects from a class name by reflection. If the class or a matching constructor cannot be
 * used, it returns a fallback object and, unless told not to, logs the exception to the context.
 * The short overloads supply a null fallback and turn logging on. The one-argument overloads wrap
 * the value and its class into arrays for the general overload, which looks up a declared
 * constructor with exactly those parameter types.
 */
package org.op.tools.general;

import java.lang.reflect.Constructor;

import org.op.tools.app.IContext;

public class InstanceByName
{

	public static Object getInstance(IContext ctx, String name)
	{
		return getInstance(ctx, name, null);
	}

	public static Object getInstance(IContext ctx, String name, Object defaultObj)
	{
		return getInstance(ctx, name, defaultObj, true);
	}

	/**
	 * First tries the public no-argument constructor; only when none exists does it retry with a
	 * constructor taking IContext, passing ctx.
	 */
	public static Object getInstance(IContext ctx, String classname, Object defaultObj, boolean logErr)
	{
		Class<?> clazz = null;
		try
		{
			// get class
			clazz = Class.forName(classname);
			// invoke constructor of class that receives no parameters, e.g. T
			// implements IContextOwner, T(), T(IContext). Find the constructor
			Constructor<?> constructor = clazz.getConstructor();
			// create instance
			return constructor.newInstance();
		} catch (NoSuchMethodException nsmex)
		{
			// try with one param (ctx)
			return getInstance(ctx, classname, defaultObj, logErr, new Object[] { ctx },
					new Class[] { IContext.class });
		} catch (Exception ex)
		{
			if (logErr)
				ctx.log(ex);
			return defaultObj;
		}
	}

	public static Object getInstance(IContext ctx, String name, Object defaultObj,
			boolean logErr, Object param)
	{
		// The lookup uses the argument's runtime class, so passing an ArrayList will not match a
		// constructor declared with a List parameter. The argument must not be null, since
		// getClass() is called here outside any try.
		return getInstance(ctx, name, defaultObj, logErr, param, param.getClass());
	}

	public static Object getInstance(IContext ctx, String name, Object defaultObj,
			boolean logErr, Object constructorParam, Class constructorParamClass)
	{
		return getInstance(ctx, name, defaultObj, logErr, new Object[] { constructorParam },
				new Class[] { constructorParamClass });
	}

	@SuppressWarnings("rawtypes")
	public static Object getInstance(IContext ctx, String name, Object defaultObj,
			boolean logErr, Object[] constructorParams, Class[] constructorParamsClasses)
	{
		try
		{
			// get class
			String classname = name;
			Class<?> clazz = Class.forName(classname);
			// find the constructor matching the given parameter classes
			Constructor<?> constructor = clazz
					.getDeclaredConstructor(constructorParamsClasses);

			// create instance
			Object instance = constructor.newInstance(constructorParams);

			return instance;

		} catch (Exception ex)
		{
			if (logErr)
				ctx.log(ex);
			return defaultObj;
		}
	}

}
