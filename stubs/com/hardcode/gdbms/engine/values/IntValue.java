/* Stand-in for the host's int data value (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * An int attribute value.
 */
public class IntValue extends NumericValue {
	private final int value;

	IntValue(int value) {
		this.value = value;
	}

	public double doubleValue() {
		return value;
	}

	public String toString() {
		return Integer.toString(value);
	}
}
