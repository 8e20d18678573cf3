/* Stand-in for the solveLin bean library's button row event (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans.buttonspanel;

import java.util.EventObject;

/**
 * A press of a ButtonsPanel button, with the button's code.
 */
public class ButtonsPanelEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int button;

	public ButtonsPanelEvent(Object source, int button) {
		super(source);
		this.button = button;
	}

	/** The code of the button pressed, e.g. ButtonsPanel.BUTTON_CANCEL. */
	public int getButton() {
		return button;
	}
}
