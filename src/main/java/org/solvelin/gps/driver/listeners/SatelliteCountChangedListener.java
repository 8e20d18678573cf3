package org.solvelin.gps.driver.listeners;

/**
 * Told by GPSDriver of each new count of satellites the GPS sends.
 */
public interface SatelliteCountChangedListener {

	public void satelliteCountChangedEvent(int satelliteCount);
}
