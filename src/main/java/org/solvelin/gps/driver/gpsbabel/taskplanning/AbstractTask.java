/*
 * Base for tasks whose life cycle is reported to observers. execute() marks the task running and
 * fires a begin event. Unless the task was cancelled beforehand, it then runs the subclass's
 * doExecute() and fires an end, cancelled or failed event according to how that call returned.
 * cancel() can be called from another thread: it sets the volatile flag that doExecute()
 * implementations poll, then calls the doCancel() hook. Events are delivered on whichever thread
 * fires them.
 */
package org.solvelin.gps.driver.gpsbabel.taskplanning;

import com.iver.andami.PluginServices;

import java.util.ArrayList;

public abstract class AbstractTask implements Task {

	protected volatile boolean cancelled = false;
	protected volatile boolean running = false;

	// observer handling ///////////////////////////
	private ArrayList<TaskObserver> observers = new ArrayList<TaskObserver>();

	protected void fireTaskEvent(TaskEvent evt) {

		// Iterating over a copy lets an observer remove itself during notification, as the
		// progress controller does, without breaking the loop.
		TaskObserver[] observerList = observers.toArray(new TaskObserver[0]);
		for (TaskObserver observer : observerList) {
			if (observer != null) {
				observer.handleEvent(evt);
			}
		}
	}

	public void addObserver(TaskObserver observer) {

		observers.add(observer);
	}

	public void removeObserver(TaskObserver observer) {

		observers.remove(observer);
	}

	// / observer handling

	public final void cancel() {

		fireTaskEvent(new TaskEvent(this, TaskEvent.TASK_CANCEL_ATTEMPT_EVENT));

		cancelled = true;
		doCancel();
		// A running task reports its own cancelled event from execute() once doExecute() throws
		// CancelledException, so one is fired here only when nothing is running.
		if (!isRunning()) {
			fireTaskEvent(new TaskEvent(this, TaskEvent.TASK_CANCELLED_EVENT));
		}
	}

	protected void doCancel() {
	}

	public boolean isCanceled() {

		return cancelled;
	}

	public final void execute() {

		running = true;
		fireTaskEvent(new TaskEvent(this, TaskEvent.TASK_BEGIN_EVENT));
		PluginServices.getLogger().info("Task " + getID() + " started");
		// A task cancelled before start gets TASK_BEGIN_EVENT but no end, cancelled or failed
		// event from execute, and is no longer running.
		if (!cancelled) {
			try {
				doExecute();
				running = false;
				fireTaskEvent(new TaskEvent(this, TaskEvent.TASK_END_EVENT));
				PluginServices.getLogger().info("Task " + getID() + " finished");
			} catch (CancelledException e) {
				running = false;
				fireTaskEvent(new TaskEvent(this,
						TaskEvent.TASK_CANCELLED_EVENT));
				PluginServices.getLogger().info("Task " + getID() + " cancelled");
			} catch (Exception e) {
				running = false;
				PluginServices.getLogger().error("Task " + getID() + " failed" ,e);
				fireTaskEvent(new TaskEvent(this, TaskEvent.TASK_FAILED_EVENT, e));
			}
		} else {
			running = false;
		}
	}

	protected abstract void doExecute() throws CancelledException, Exception;

	public abstract String getID();

	public boolean isRunning() {

		return running;
	}
}
