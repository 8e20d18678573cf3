package org.solvelin.gps.driver.listeners;

/**
 * Told by GPSDriver of each new altitude the GPS sends.
 */
public interface AltitudeChangedListener {

	public void altitudeChangedEvent(float altitude);
}
