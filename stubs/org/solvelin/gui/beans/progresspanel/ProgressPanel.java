/* Stand-in for the solveLin bean library's progress dialog with log (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans.progresspanel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.solvelin.gui.beans.buttonspanel.ButtonsPanel;
import org.solvelin.gui.beans.buttonspanel.ButtonsPanelListener;

/**
 * A dialog, shown (not modal) as soon as it is built, with a message, a progress bar, a log that can
 * be hidden and a Cancel button (code ButtonsPanel.BUTTON_CANCEL).
 */
public class ProgressPanel extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JLabel label = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar(0, 100);
	private final JScrollPane log = new JScrollPane(new JTextArea(6, 40));
	private final ButtonsPanel buttons = new ButtonsPanel();

	public ProgressPanel() {
		this(null);
	}

	public ProgressPanel(Frame owner) {
		super(owner, false);
		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		top.add(label, BorderLayout.NORTH);
		top.add(bar, BorderLayout.CENTER);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(log, BorderLayout.CENTER);
		buttons.addButton("Cancel", ButtonsPanel.BUTTON_CANCEL);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		fit();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	public void setIndeterminate(boolean indeterminate) {
		bar.setIndeterminate(indeterminate);
	}

	public ButtonsPanel getButtonsPanel() {
		return buttons;
	}

	public void showLog(boolean visible) {
		log.setVisible(visible);
		fit();
	}

	private void fit() {
		pack();
		setSize(Math.max(getWidth(), 360), getHeight());
	}

	/** The message above the progress bar. */
	public void setLabel(String text) {
		label.setText(text);
		setTitle(text);
	}

	public void addButtonPressedListener(ButtonsPanelListener l) {
		buttons.addButtonPressedListener(l);
	}
}
