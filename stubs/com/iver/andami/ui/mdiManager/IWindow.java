/* Stand-in for the solveLin host's (andami) window interface (not served by any registry): only the members the plug-in calls. */
package com.iver.andami.ui.mdiManager;

/**
 * A component the window manager can show. Implementations are java.awt.Components.
 */
public interface IWindow {
	/** Title, size and kind of the window; read when the window is added. */
	WindowInfo getWindowInfo();
}
