/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

/**
 * A GPS device or data processor failed.
 */
public class GPSException extends Exception {

	private static final long serialVersionUID = 1L;

	public GPSException(String message) {
		super(message);
	}

	public GPSException(String message, Throwable cause) {
		super(message, cause);
	}
}
