/* Stand-in for the solveLin host's (andami) singleton window interface (not served by any registry): only the members the plug-in implements. */
package com.iver.andami.ui.mdiManager;

/**
 * A window that is opened at most once per model: adding another window of the same class and an
 * equal model brings the open one to the front instead.
 */
public interface SingletonWindow extends IWindow {
	/** The object the window shows; compared with equals. */
	Object getWindowModel();
}
