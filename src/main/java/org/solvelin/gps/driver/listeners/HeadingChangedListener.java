package org.solvelin.gps.driver.listeners;

/**
 * Told by GPSDriver of each new heading (course over ground, degrees from north) the GPS sends.
 */
public interface HeadingChangedListener {

	public void headingChangedEvent(float heading);
}
