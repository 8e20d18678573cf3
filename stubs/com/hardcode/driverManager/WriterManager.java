/* Stand-in for the host's writer manager (com.hardcode, not served by any registry): only the members the plug-in calls. */
package com.hardcode.driverManager;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Hands out a new writer by its registered name.
 */
public class WriterManager {
	private final Map<String, Supplier<Object>> writers;

	/**
	 * @param writers name of each writer and how to build one
	 */
	public WriterManager(Map<String, Supplier<Object>> writers) {
		this.writers = writers;
	}

	/**
	 * A new writer of that name; DriverLoadException when none is registered under it.
	 */
	public Object getWriter(String name) throws DriverLoadException {
		Supplier<Object> s = writers.get(name);
		if (s == null) {
			throw new DriverLoadException("No writer named " + name);
		}
		return s.get();
	}
}
