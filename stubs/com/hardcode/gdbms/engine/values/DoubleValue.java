/* Stand-in for the host's double data value (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * A double attribute value.
 */
public class DoubleValue extends NumericValue {
	private final double value;

	DoubleValue(double value) {
		this.value = value;
	}

	public double doubleValue() {
		return value;
	}

	public String toString() {
		return Double.toString(value);
	}
}
