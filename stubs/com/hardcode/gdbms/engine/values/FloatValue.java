/* Stand-in for the host's float data value (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * A float attribute value.
 */
public class FloatValue extends NumericValue {
	private final float value;

	FloatValue(float value) {
		this.value = value;
	}

	public double doubleValue() {
		return value;
	}

	public String toString() {
		return Float.toString(value);
	}
}
