/* Stand-in for the solveLin host's settings tree node (com.iver.utiles, not served by any registry): only the members the plug-in calls. */
package com.iver.utiles;

import java.util.Properties;

/**
 * Named properties kept as text.
 */
public class XMLEntity {
	protected final Properties properties = new Properties();

	/** Stores the value's text (String.valueOf); a null value removes the property. */
	public void putProperty(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, String.valueOf(value));
		}
	}

	public boolean contains(String key) {
		return properties.containsKey(key);
	}

	/** The text of the property, or null when there is none. */
	public String getStringProperty(String key) {
		return properties.getProperty(key);
	}

	/** @throws NumberFormatException when the property is missing or not a whole number */
	public int getIntProperty(String key) {
		return Integer.parseInt(getStringProperty(key));
	}
}
