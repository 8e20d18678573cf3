/* Stand-in for the host's data value factory (com.hardcode gdbms, not served by any registry): only the members the plug-in calls. */
package com.hardcode.gdbms.engine.values;

/**
 * Builds attribute values from plain Java values.
 */
public class ValueFactory {
	public static Value createValue(String s) {
		return new StringValue(s);
	}

	public static Value createValue(double d) {
		return new DoubleValue(d);
	}

	public static Value createValue(float f) {
		return new FloatValue(f);
	}

	public static Value createValue(int i) {
		return new IntValue(i);
	}

	public static Value createValue(boolean b) {
		return new BooleanValue(b);
	}
}
