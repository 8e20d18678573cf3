/* Stand-in for the solveLin host's (andami) window listener interface (not served by any registry): only the members the plug-in implements. */
package com.iver.andami.ui.mdiManager;

/**
 * Implemented by windows that want to know when the window manager activates or closes them.
 */
public interface IWindowListener {
	/** The window became the selected one. */
	void windowActivated();

	/** The window was closed. */
	void windowClosed();
}
