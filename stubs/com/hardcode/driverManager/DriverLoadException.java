/* Stand-in for the host's driver manager exception (com.hardcode, not served by any registry): only the members the plug-in calls. */
package com.hardcode.driverManager;

/**
 * Thrown when no driver or writer of the asked name exists.
 */
public class DriverLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DriverLoadException(String message) {
		super(message);
	}
}
