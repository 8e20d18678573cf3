/* Stand-in for the solveLin host's (andami) message service (not served by any registry): only the members the plug-in calls. */
package com.iver.andami.messages;

import com.iver.andami.PluginServices;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reports messages to the log; error messages are also shown when there is a main window.
 */
public class NotificationManager {
	/** Logs the error and, when there is a main window, shows it with the exception's message. */
	public static void addError(String message, Throwable e) {
		log(message, e);
		show(e == null || e.getMessage() == null ? message : message + "\n" + e.getMessage());
	}

	public static void addInfo(String message, Throwable e) {
		PluginServices.getLogger().info(message, e);
	}

	/** Logs the error and shows it in a message box over the main window (not waiting for it). */
	public static void showMessageError(String message, Throwable e) {
		log(message, e);
		show(message);
	}

	private static void log(String message, Throwable e) {
		PluginServices.getLogger().error(message, e);
	}

	private static void show(final String message) {
		if (PluginServices.getMainFrame() != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog((java.awt.Component) PluginServices.getMainFrame(), message,
							PluginServices.getText(null, "Error"), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}
}
