/* Stand-in for the solveLin host's (andami) plug-in class loader (not served by any registry): only the members the plug-in calls. */
package com.iver.andami;

/**
 * The plug-in's class loader: it loads through the class path and knows the plug-in directory.
 */
public class PluginClassLoader extends ClassLoader {
	private final String baseDir;

	PluginClassLoader(String baseDir) {
		super(PluginClassLoader.class.getClassLoader());
		this.baseDir = baseDir;
	}

	/** The plug-in directory. */
	public String getBaseDir() {
		return baseDir;
	}
}
