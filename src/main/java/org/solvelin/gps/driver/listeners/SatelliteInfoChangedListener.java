package org.solvelin.gps.driver.listeners;

import org.dinopolis.gpstool.gpsinput.SatelliteInfo;

/**
 * Told by GPSDriver of each new list of satellites in view (id, azimuth, elevation, signal).
 */
public interface SatelliteInfoChangedListener {

	public void satelliteInfoChangedEvent(SatelliteInfo[] satelliteInfo);
}
