/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.dinopolis.util.ProgressListener;

/**
 * Reads a GPS receiver's data from a GPS device. It tells the listeners of a property (location
 * as GPSPosition; altitude, speed in km/h and heading in degrees as Float; number_satellites as
 * Integer; satellite_info as SatelliteInfo[]) of each new value, and transfers the receiver's
 * memory (waypoints, routes, tracks) where the protocol has one (else
 * UnsupportedOperationException).
 */
public interface GPSDataProcessor {

	public void setGPSDevice(GPSDevice device);

	/**
	 * Opens the device and starts reading it.
	 */
	public void open() throws GPSException;

	/**
	 * Stops reading and closes the device.
	 */
	public void close() throws GPSException;

	public void addGPSDataChangeListener(String property, PropertyChangeListener listener);

	public void addGPSRawDataListener(GPSRawDataListener listener);

	public void addProgressListener(ProgressListener listener);

	public void removeProgressListener(ProgressListener listener);

	/**
	 * Tells the location listeners the last position every period milliseconds (nothing when
	 * period is not positive), besides each new fix.
	 */
	public void startSendPositionPeriodically(long period);

	public void stopSendPositionPeriodically();

	/**
	 * @return the last position, null when there is none.
	 */
	public GPSPosition getGPSPosition();

	/**
	 * @return lines describing the receiver.
	 */
	public String[] getGPSInfo() throws GPSException;

	public List<GPSWaypoint> getWaypoints() throws GPSException;

	public void setWaypoints(List<GPSWaypoint> waypoints) throws GPSException;

	public List<GPSRoute> getRoutes() throws GPSException;

	public void setRoutes(List<GPSRoute> routes) throws GPSException;

	public List<GPSTrack> getTracks() throws GPSException;

	public void setTracks(List<GPSTrack> tracks) throws GPSException;

	/**
	 * @return an image of the receiver's screen.
	 */
	public BufferedImage getScreenShot() throws GPSException;
}
