/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

/**
 * Receives the characters read from the GPS device, as they arrive.
 */
public interface GPSRawDataListener {

	public void gpsRawDataReceived(char[] data, int offset, int length);
}
