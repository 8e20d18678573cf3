/* Stand-in for the solveLin host's string helpers (com.iver.utiles, not served by any registry): only the members the plug-in calls. */
package com.iver.utiles;

import java.awt.Color;

/**
 * Text forms of values.
 */
public class StringUtilities {
	/** "r,g,b,a" with components 0..255, e.g. "255,0,0,255" for opaque red; null for null. */
	public static String color2String(Color c) {
		if (c == null) {
			return null;
		}
		return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
	}
}
