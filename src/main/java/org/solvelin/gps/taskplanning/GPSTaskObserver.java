package org.solvelin.gps.taskplanning;

/**
 * Receives the events of the GPS tasks it observes. handleEvent is called on the thread of the
 * task queue, in the order the events happen.
 */
public interface GPSTaskObserver {

	public void handleEvent(GPSTaskEvent evt);

	public String getID();
}
