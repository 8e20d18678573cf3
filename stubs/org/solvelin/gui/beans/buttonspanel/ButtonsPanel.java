/* Stand-in for the solveLin bean library's button row (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans.buttonspanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of buttons known by int codes. Pressing one tells the listeners its code.
 */
public class ButtonsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final int BUTTON_CANCEL = 2;

	private final Map<Integer, JButton> buttons = new TreeMap<Integer, JButton>();
	private final List<ButtonsPanelListener> listeners = new CopyOnWriteArrayList<ButtonsPanelListener>();

	public ButtonsPanel() {
		super(new FlowLayout(FlowLayout.RIGHT));
	}

	/** Adds a button with that text and code. */
	public void addButton(String text, final int code) {
		JButton b = new JButton(text);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ButtonsPanelEvent ev = new ButtonsPanelEvent(ButtonsPanel.this, code);
				for (ButtonsPanelListener l : listeners) {
					l.actionButtonPressed(ev);
				}
			}
		});
		buttons.put(code, b);
		add(b);
	}

	/** Enables or disables the button with that code; no such button is ignored. */
	public void setEnabled(int code, boolean enabled) {
		JButton b = buttons.get(code);
		if (b != null) {
			b.setEnabled(enabled);
		}
	}

	public void addButtonPressedListener(ButtonsPanelListener l) {
		listeners.add(l);
	}
}
