/* Stand-in for the solveLin host's fmap texts (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap;

/**
 * The library's texts. This stand-in has no translations, so a text is its key.
 */
public class Messages {
	public static String getString(String key) {
		return key;
	}
}
