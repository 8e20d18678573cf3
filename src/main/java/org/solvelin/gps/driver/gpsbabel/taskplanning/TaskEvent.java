/*
 * Carries one task notification to observers: the task that fired it, one of the type codes below,
 * a time stamp and, for failures, the exception that ended the task.
 */
package org.solvelin.gps.driver.gpsbabel.taskplanning;

import java.util.Date;

public class TaskEvent {
	  
	  /**
	   * Task begins
	   */
	  public static final int TASK_BEGIN_EVENT = 0;

	  /**
	   * Task ends
	   */
	  public static final int TASK_END_EVENT = 1;

	  /**
	   * User cancelled task
	   */
	  public static final int TASK_CANCEL_ATTEMPT_EVENT = 2;

	  /**
	   * Task cancelled
	   */
	  public static final int TASK_CANCELLED_EVENT = 3;
	  
	  /**
	   * Task failed
	   */
	  public static final int TASK_FAILED_EVENT = 4;
	  
	  public static final int TASK_NEW_PROGRESS_EVENT = 5;

	  private int eventType;

	  private Task task;

	  private Date date;

	  /**
	   * Stays null unless a constructor taking an exception is used; AbstractTask passes one only
	   * for failed events.
	   */
	  private Exception excp = null;

	  /**
	   * Constructors without a date stamp the event with the moment it is created.
	   */
	  public TaskEvent(Task task, int eventType) {
	    setTask(task);
	    setType(eventType);
	    setDate(new Date());
	  }

	  public TaskEvent(Task task, int eventType, Date date) {
	    setTask(task);
	    setType(eventType);
	    setDate(date);	    
	  }

	  public TaskEvent(Task task, int eventType, Exception ex) {
	    setTask(task);
	    setType(eventType);
	    setExcp(ex);
	    setDate(new Date());
	  }

	  public TaskEvent(Task task, int eventType, Date date, Exception ex) {
	    setTask(task);
	    setType(eventType);
	    setDate(date);
	    setExcp(ex);
	  }

	  public void setType(int eventType) {
	    this.eventType = eventType;
	  }

	  public int getType() {
	    return eventType;
	  }

	  public void setTask(Task task) {
	    this.task = task;
	  }

	  public Task getTask() {
	    return task;
	  }

	  public void setDate(Date date) {
	    this.date = date;
	  }

	  public Date getDate() {
	    return date;
	  }

	  public void setExcp(Exception excp){
		  this.excp = excp;
	  }
	  public Exception getExcp(){
		  return excp;
	  }	
	  
}
