/* Stand-in for the solveLin host's (andami) extension interface (not served by any registry): only the members the plug-in and the launcher call. */
package com.iver.andami.plugins;

/**
 * What the host calls on an extension: once at start, then for each menu action.
 */
public interface IExtension {
	/** Called once, after the host has created the extension. */
	void initialize();

	/** Runs the action command of a menu entry. */
	void execute(String actionCommand);

	/** Whether the extension's menu entries can be used now. */
	boolean isEnabled();

	/** Whether the extension's menu entries are shown now. */
	boolean isVisible();
}
