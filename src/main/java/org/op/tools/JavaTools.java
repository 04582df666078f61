package org.op.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class JavaTools {

	/**
	 * The field of that name declared by the object's class or one of its superclasses, whatever
	 * its visibility.
	 */
	public static Field getField(Object obj, String name) throws NoSuchFieldException {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * The first method of that name (any parameters) declared by the object's class or one of its
	 * superclasses, whatever its visibility.
	 */
	public static Method getMethod(Object obj, String name) throws NoSuchMethodException {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					return m;
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
