/* Stand-in for the dinopolis utility library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.util;

/**
 * Is told the progress of a long action (a download or an upload) identified by its id.
 */
public interface ProgressListener {

	/**
	 * The action starts; its progress will run from min to max.
	 */
	public void actionStart(String id, int min, int max);

	/**
	 * The action has reached current (between min and max).
	 */
	public void actionProgress(String id, int current);

	/**
	 * The action has ended.
	 */
	public void actionEnd(String id);
}
