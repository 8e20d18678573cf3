/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The connection to a GPS receiver (a file or a serial port).
 */
public interface GPSDevice {

	/**
	 * Takes the settings of the device (names depend on the device).
	 */
	public void init(Hashtable<String, ?> environment) throws GPSException;

	public void open() throws GPSException;

	/**
	 * Closes the device; closing a closed device does nothing.
	 */
	public void close() throws GPSException;

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;
}
