/* Stand-in for the solveLin bean library's progress dialog (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A dialog (not modal) with a message and a progress bar from 0 to max.
 */
public class ProgressDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JProgressBar bar;

	public ProgressDialog(Frame owner, String title, String message, int max) {
		super(owner, title, false);
		bar = new JProgressBar(0, max);
		bar.setStringPainted(true);
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		p.add(new JLabel(message), BorderLayout.NORTH);
		p.add(bar, BorderLayout.CENTER);
		getContentPane().add(p);
		pack();
		setSize(Math.max(getWidth(), 360), getHeight());
		setLocationRelativeTo(owner);
	}

	public void setProgress(int value) {
		bar.setValue(value);
	}
}
