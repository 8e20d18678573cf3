/* Stand-in for the host's boolean data value (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * A true/false attribute value.
 */
public class BooleanValue extends Value {
	private final boolean value;

	BooleanValue(boolean value) {
		this.value = value;
	}

	/** The raw value. */
	public boolean getValue() {
		return value;
	}

	public String toString() {
		return Boolean.toString(value);
	}
}
