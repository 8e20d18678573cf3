/*
 * Callback for the events a task fires, invoked on the thread that fires them.
 */
package org.solvelin.gps.driver.gpsbabel.taskplanning;

public interface TaskObserver {

	public void handleEvent(TaskEvent event);
}
