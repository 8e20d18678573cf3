/* Stand-in for the solveLin host's base checked exception (not served by any registry): only the members the plug-in calls. */
package org.solvelin.exceptions;

/**
 * Root of the host's checked exceptions: layer, driver and writer failures.
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
