/* Stand-in for the solveLin bean library's file field (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans.openfile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * A text field with a button opening a file chooser. Whenever the file named in the field changes
 * (typed or chosen) the property "selectedFileChanged" fires with the old and new File.
 */
public class FileTextField extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JTextField txt = new JTextField(20);
	private final JButton btn = new JButton("...");
	private FileFilter filter;
	private File selected;

	public FileTextField() {
		super(new BorderLayout(5, 0));
		add(txt, BorderLayout.CENTER);
		add(btn, BorderLayout.EAST);
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choose();
			}
		});
		txt.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		});
	}

	/** The filter the file chooser offers. */
	public void setFileFilter(FileFilter filter) {
		this.filter = filter;
	}

	/** The file named in the field, or null when it is empty. */
	public File getSelectedFile() {
		String t = txt.getText().trim();
		return t.isEmpty() ? null : new File(t);
	}

	private void choose() {
		JFileChooser fc = new JFileChooser(selected == null ? null : selected.getAbsoluteFile().getParentFile());
		if (filter != null) {
			fc.setFileFilter(filter);
		}
		if (selected != null) {
			fc.setSelectedFile(selected.getAbsoluteFile());
		}
		if (fc.showDialog(this, null) == JFileChooser.APPROVE_OPTION) {
			txt.setText(fc.getSelectedFile().getAbsolutePath());
		}
	}

	private void changed() {
		File old = selected;
		selected = getSelectedFile();
		firePropertyChange("selectedFileChanged", old, selected);
	}
}
