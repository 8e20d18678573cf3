/* Stand-in for the host's data value (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * One attribute value of a row. toString gives its text.
 */
public abstract class Value {
	public abstract String toString();
}
