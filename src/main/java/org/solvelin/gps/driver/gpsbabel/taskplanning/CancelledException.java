/*
 * Checked exception a task throws out of doExecute() to stop early after cancellation, carrying
 * that task.
 */
package org.solvelin.gps.driver.gpsbabel.taskplanning;

public class CancelledException extends Exception {

	  private Task task;

	  public CancelledException(Task task) {
	    
	    super("Task cancelled");
	    this.task = task;
	  }

	  public Task getTask() {
	    return task;
	  }
}
