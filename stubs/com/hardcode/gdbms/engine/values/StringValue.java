/* Stand-in for the host's text data value (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * A text attribute value.
 */
public class StringValue extends Value {
	private final String value;

	StringValue(String value) {
		this.value = value;
	}

	/** The text, empty for a null one. */
	public String toString() {
		return value == null ? "" : value;
	}
}
