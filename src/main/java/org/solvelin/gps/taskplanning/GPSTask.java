package org.solvelin.gps.taskplanning;

import java.util.ArrayList;

import org.dinopolis.util.ProgressListener;
import org.solvelin.gps.driver.device.GPSDriver;

/**
 * A job on the GPS device, run by a GPSTaskQueue on its thread. The task tells the driver it
 * runs on, and then its observers, of each event. Registered as a processor's ProgressListener,
 * it turns the progress into TASK_NEW_PROGRESS_EVENTs.
 */
public abstract class GPSTask implements ProgressListener {

	private ArrayList<GPSTaskObserver> observers = new ArrayList<GPSTaskObserver>();

	/**
	 * Set by the queue when the task is put, so cancel() can reach it.
	 */
	private volatile GPSDriver driver = null;

	private volatile boolean failed = false;
	private boolean cancelled = false;
	private int min = 0;
	private int max = 100;

	public abstract void execute(GPSDriver drv);

	/**
	 * Undoes or stops what execute does, as far as the task can.
	 */
	public abstract void cancel(GPSDriver drv);

	public abstract String getID();

	/**
	 * Runs cancel(drv) with the driver the task was queued on (null if never queued). Only the
	 * first call does so: a task is cancelled once.
	 */
	public void cancel() {
		synchronized (this) {
			if (cancelled)
				return;
			cancelled = true;
		}
		cancel(driver);
	}

	public void addObserver(GPSTaskObserver observer) {
		synchronized (observers) {
			if (observer != null && !observers.contains(observer))
				observers.add(observer);
		}
	}

	/**
	 * Tells the driver, then a snapshot of the observers, so they hear a failure after the
	 * driver's cancel of it. An exception thrown by one of them is printed and does not keep the
	 * others from hearing the event. A TASK_FAILED_EVENT marks the task as failed, so the queue
	 * does not end it.
	 */
	protected void fireTaskEvent(GPSTaskEvent evt) {
		if ("TASK_FAILED_EVENT".equals(evt.getType()))
			failed = true;
		GPSTaskObserver[] list;
		synchronized (observers) {
			list = observers.toArray(new GPSTaskObserver[observers.size()]);
		}
		GPSDriver drv = driver;
		if (drv != null)
			tell(drv, evt);
		for (GPSTaskObserver o : list)
			tell(o, evt);
	}

	private static void tell(GPSTaskObserver o, GPSTaskEvent evt) {
		try {
			o.handleEvent(evt);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	void setDriver(GPSDriver drv) {
		this.driver = drv;
	}

	boolean hasFailed() {
		return failed;
	}

	// ProgressListener: the processor reports values between min and max.

	public void actionStart(String action, int min, int max) {
		this.min = min;
		this.max = max;
		fireTaskEvent(new GPSTaskEvent(this, 0));
	}

	public void actionProgress(String action, int value) {
		int p = max > min ? (int) ((value - min) * 100L / (max - min)) : value;
		fireTaskEvent(new GPSTaskEvent(this, Math.max(0, Math.min(100, p))));
	}

	public void actionEnd(String action) {
		fireTaskEvent(new GPSTaskEvent(this, 100));
	}
}
