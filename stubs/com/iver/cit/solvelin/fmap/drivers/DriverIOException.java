/* Stand-in for the solveLin host's driver I/O exception (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.drivers;

import org.solvelin.exceptions.BaseException;

/**
 * A layer's data could not be read or written.
 */
public class DriverIOException extends BaseException {
	private static final long serialVersionUID = 1L;

	public DriverIOException(String message) {
		super(message);
	}

	public DriverIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
