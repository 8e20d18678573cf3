package org.solvelin.gps.driver.listeners;

/**
 * Told by GPSDriver of each new speed the GPS sends.
 */
public interface SpeedChangedListener {

	public void speedChangedEvent(float speed);
}
