/* Stand-in for the solveLin bean library's button row listener (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans.buttonspanel;

import java.util.EventListener;

/**
 * Told when a button of a ButtonsPanel is pressed.
 */
public interface ButtonsPanelListener extends EventListener {
	void actionButtonPressed(ButtonsPanelEvent e);
}
