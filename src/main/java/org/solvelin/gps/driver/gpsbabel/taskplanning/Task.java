/*
 * Contract for a cancellable unit of work that reports begin, end, cancellation and failure to
 * registered observers.
 */
package org.solvelin.gps.driver.gpsbabel.taskplanning;

public interface Task {

	public void addObserver(TaskObserver observer);

	public void removeObserver(TaskObserver observer);

	public void cancel();

	public boolean isCanceled();

	public void execute();

	public String getID();

	public boolean isRunning();
}
