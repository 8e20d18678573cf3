/*
 * Builds a timeout exception whose message combines localized labels with the operation
 * description and details of the given thread.
 */
package org.solvelin.gps.driver.exceptions;

import com.iver.andami.PluginServices;

/**
 * Exception thrown to notify that
 * an operation may have timed out.
 */
public class TimeoutException extends Exception{
    
	private static final long serialVersionUID = -180667089552327374L;

	/**
	 * 
	 * @param t The thread where the error has ocurred.
	 * @param operation_description Operation description.
	 */
	public TimeoutException(Thread t,String operation_description){
		// For description "download" and a thread named "worker-1", the message starts
		// "[operation]: download[timeout]\n[thread]: worker-1\n", with bracketed parts localized.
		// It ends with a segment holding the thread id, priority, description label and
		// t.toString(), and that segment is built first and passed through getText as a whole. t
		// must not be null, since getName is called on it.
		super(new StringBuilder().append(PluginServices.getText(TimeoutException.class, "operation")).
		                          append(": ").append(operation_description).
		                          append(PluginServices.getText(TimeoutException.class,"timeout")).
		                          append("\n").append(PluginServices.getText(TimeoutException.class,"thread")).append(": ").
		                                       append(t.getName()).append("\n").append(
		                          PluginServices.getText(TimeoutException.class,																				
		                		  						 new StringBuilder().append("thread_id : ").
		                		                          append(t.getId()).append("\n").
		                		                          append(PluginServices.getText(TimeoutException.class,"priority")).append(": ").
		                		                          append(t.getPriority()).append("\n").
		                		                          append(PluginServices.getText(TimeoutException.class,"description")).append(": ").
		                		                          append(t.toString()).toString())															     
		                         ).toString());
	}
}
