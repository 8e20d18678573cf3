package org.solvelin.gps.taskplanning;

import java.util.Date;
import java.util.LinkedList;

import org.solvelin.gps.driver.device.GPSDriver;

/**
 * Runs the tasks put into it one at a time, in order, on its own daemon thread. Each task gets
 * TASK_BEGIN_EVENT, runs, and then gets TASK_END_EVENT unless it reported TASK_FAILED_EVENT. The
 * driver hears every event of its tasks. restart() drops the queued tasks and interrupts the
 * running one; the thread then goes on with the tasks put afterwards.
 */
public class GPSTaskQueue implements Runnable {

	private GPSDriver driver;
	private LinkedList<GPSTask> queue = new LinkedList<GPSTask>();
	private GPSTask running = null;

	/**
	 * The running task that restart() interrupted, if any.
	 */
	private GPSTask interrupted = null;

	private Thread thread;

	public GPSTaskQueue(GPSDriver driver) {
		this.driver = driver;
		thread = new Thread(this, "GPSTaskQueue");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues the task and returns at once.
	 */
	public synchronized void put(GPSTask task) {
		task.setDriver(driver);
		queue.add(task);
		notifyAll();
	}

	/**
	 * Drops the tasks not started yet and interrupts the running one. An interrupted task that
	 * did not fail is cancelled and gets TASK_CANCELED_EVENT instead of TASK_END_EVENT.
	 */
	public synchronized void restart() {
		queue.clear();
		if (running != null) {
			interrupted = running;
			thread.interrupt();
		}
	}

	public void run() {
		while (true) {
			GPSTask task;
			synchronized (this) {
				while (queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// only restart() interrupts, and only while a task runs
					}
				}
				task = queue.removeFirst();
				running = task;
			}
			runTask(task);
			boolean wasInterrupted;
			synchronized (this) {
				wasInterrupted = interrupted == task;
				interrupted = null;
				running = null;
				// clears the flag restart() set, so the next task starts clean
				Thread.interrupted();
			}
			if (task.hasFailed()) {
				// a failed task does not end
			} else if (wasInterrupted) {
				try {
					task.cancel();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				task.fireTaskEvent(new GPSTaskEvent(task, "TASK_CANCELED_EVENT", new Date(), null));
			} else {
				task.fireTaskEvent(new GPSTaskEvent(task, "TASK_END_EVENT", new Date(), null));
			}
		}
	}

	/**
	 * Begins and executes the task. Anything thrown out of execute is reported as
	 * TASK_FAILED_EVENT (an Error wrapped in a RuntimeException), unless the task already failed.
	 */
	private void runTask(GPSTask task) {
		task.fireTaskEvent(new GPSTaskEvent(task, "TASK_BEGIN_EVENT", new Date(), null));
		try {
			task.execute(driver);
		} catch (Throwable t) {
			Exception e = t instanceof Exception ? (Exception) t : new RuntimeException(t);
			if (!task.hasFailed())
				task.fireTaskEvent(new GPSTaskEvent(task, "TASK_FAILED_EVENT", new Date(), e));
		}
	}
}
