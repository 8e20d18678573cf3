/* Stand-in for the solveLin host's background worker (com.iver.utiles, not served by any registry): only the members the plug-in calls. */
package com.iver.utiles.swing.threads;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread, then finished() on the Swing event thread.
 */
public abstract class SwingWorker {
	private Object value;
	private final Thread thread;

	public SwingWorker() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		}, "SwingWorker");
		thread.setDaemon(true);
	}

	/** The work, run on the worker thread; its result is the value. */
	public abstract Object construct();

	/** Called on the event thread when construct() has returned. */
	public void finished() {
	}

	/** The value construct() returned, or null while it runs. */
	protected synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object v) {
		value = v;
	}

	public void start() {
		thread.start();
	}
}
