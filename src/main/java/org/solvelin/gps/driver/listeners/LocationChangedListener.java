package org.solvelin.gps.driver.listeners;

import org.dinopolis.gpstool.gpsinput.GPSPosition;

/**
 * Told by GPSDriver of each new position the GPS sends, and the previous one (may be null).
 */
public interface LocationChangedListener {

	public void locationChangedEvent(GPSPosition newPosition, GPSPosition oldPosition);
}
