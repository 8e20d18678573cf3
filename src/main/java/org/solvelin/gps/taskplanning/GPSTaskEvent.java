package org.solvelin.gps.taskplanning;

import java.util.Date;

/**
 * One event of a GPS task. The type is one of the string literals "TASK_BEGIN_EVENT",
 * "TASK_END_EVENT", "TASK_FAILED_EVENT", "TASK_CANCEL_ATTEMPT_EVENT", "TASK_CANCELED_EVENT" and
 * "TASK_NEW_PROGRESS_EVENT"; being literals they are interned, so callers may compare with ==.
 */
public class GPSTaskEvent {

	private GPSTask task;
	private String type;
	private Exception exception;
	private int progress = -1;

	/**
	 * @param date when the event happened (not kept)
	 * @param exception the cause of a failure, else null
	 */
	public GPSTaskEvent(GPSTask task, String type, Date date, Exception exception) {
		this.task = task;
		this.type = type;
		this.exception = exception;
	}

	/**
	 * A TASK_NEW_PROGRESS_EVENT with the task's progress in percent.
	 */
	GPSTaskEvent(GPSTask task, int progress) {
		this(task, "TASK_NEW_PROGRESS_EVENT", new Date(), null);
		this.progress = progress;
	}

	public GPSTask getTask() {
		return task;
	}

	public String getType() {
		return type;
	}

	/**
	 * Percent done (0..100) for TASK_NEW_PROGRESS_EVENT, -1 for the other types.
	 */
	public int getProgress() {
		return progress;
	}

	public Exception getException() {
		return exception;
	}
}
