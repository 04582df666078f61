package org.op.tools.fx;

import java.net.URL;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class loader for FXMLLoader that hands every lookup on to its parent and remembers the answer.
 * FXMLLoader tries each imported package for every element name, so the failed lookups are
 * remembered too.
 */
public class CachingClassLoader extends ClassLoader {
	private final ConcurrentHashMap<String, Optional<Class<?>>> classes = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, Optional<URL>> resources = new ConcurrentHashMap<>();

	public CachingClassLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Optional<Class<?>> c = classes.get(name);
		if (c == null) {
			try {
				c = Optional.of(getParent().loadClass(name));
			} catch (ClassNotFoundException ex) {
				c = Optional.empty();
			}
			classes.put(name, c);
		}
		if (c.isPresent())
			return c.get();
		throw new ClassNotFoundException(name);
	}

	@Override
	public URL getResource(String name) {
		Optional<URL> u = resources.get(name);
		if (u == null) {
			u = Optional.ofNullable(getParent().getResource(name));
			resources.put(name, u);
		}
		return u.orElse(null);
	}
}
