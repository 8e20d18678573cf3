/* Stand-in for the solveLin bean library's button (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans.swing;

/**
 * The host's button: a Swing button.
 */
public class JButton extends javax.swing.JButton {
	private static final long serialVersionUID = 1L;

	public JButton() {
	}

	public JButton(String text) {
		super(text);
	}
}
