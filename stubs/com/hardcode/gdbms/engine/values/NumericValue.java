/* Stand-in for the host's numeric data value (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * A value holding a number.
 */
public abstract class NumericValue extends Value {
	/** The number as a double. */
	public abstract double doubleValue();
}
