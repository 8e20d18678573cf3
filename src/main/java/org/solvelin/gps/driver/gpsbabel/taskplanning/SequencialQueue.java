/*
 * Runs tasks one at a time, in the order they were enqueued, on a single thread created by
 * start(). enqueue() appends a task and wakes that thread. stop() clears the loop flag and wakes
 * the thread, so the loop ends after the current task. Tasks cancelled while still waiting are
 * skipped.
 */
package org.solvelin.gps.driver.gpsbabel.taskplanning;

import java.util.ArrayList;

public class SequencialQueue implements Runnable {

	private ArrayList<Task> queue;
	private volatile boolean alive = true;
	private Thread queueThread;
	private volatile Task runningTask = null;

	public SequencialQueue() {
		queue = new ArrayList<Task>();
	}

	public void start() {

		queueThread = new Thread(this);
		queueThread.start();
	}

	public void enqueue(Task task) {

		synchronized (this) {
			queue.add(task);
			notifyAll();
		}
	}

	public void cancel(Task task) {

		task.cancel();
	}

	public void cancelCurrent() {

		Task task = null;
		synchronized (this) {
			task = runningTask;
		}
		if (task != null) {
			cancel(task);
		}
	}

	public void stop() {

		alive = false;
		synchronized (this) {
			notifyAll();
		}
	}

	public void run() {
		while (alive) {
			synchronized (this) {
				if (queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						alive = false;
						continue;
					}
				}
				// woken up by stop() or spuriously with nothing queued
				if (queue.isEmpty()) {
					continue;
				}
				runningTask = queue.remove(0);
			}
			// execute() runs outside the lock, so enqueue() and cancelCurrent() are not blocked
			// while a long task runs.
			if (!runningTask.isCanceled()) {
				runningTask.execute();
			}
			synchronized (this) {
				runningTask = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}
}
