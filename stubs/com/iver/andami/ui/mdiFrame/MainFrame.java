/* Stand-in for the solveLin host's (andami) main window interface (not served by any registry): what the plug-in and the window manager need. */
package com.iver.andami.ui.mdiFrame;

import javax.swing.JDesktopPane;

/**
 * The host's main window. The launcher's window is a JFrame implementing it.
 */
public interface MainFrame {
	/** The desktop that holds the internal frames of the open windows. */
	JDesktopPane getDesktop();
}
