/* Stand-in for the solveLin bean library's form panel (not served by any registry): only the members the plug-in calls. */
package org.solvelin.gui.beans.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form: each call adds one row, either a label and a component, or a component over the whole row.
 * The rows keep to the top; an empty filler below them takes the spare height.
 */
public class GridBagLayoutPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Insets DEFAULT_INSETS = new Insets(2, 5, 2, 5);

	private final JPanel filler = new JPanel();
	private int row = 0;

	public GridBagLayoutPanel() {
		super(new GridBagLayout());
		filler.setOpaque(false);
	}

	/** A row with the label and the component, which fills the row's width. */
	public void addComponent(String label, Component c) {
		addComponent(label, c, GridBagConstraints.HORIZONTAL, DEFAULT_INSETS);
	}

	/** A row with the label and the component, which fills as fill says (GridBagConstraints). */
	public void addComponent(String label, Component c, int fill, Insets insets) {
		GridBagConstraints g = constraints(insets);
		g.fill = GridBagConstraints.NONE;
		g.weightx = 0;
		add(new JLabel(label), g);
		g = constraints(insets);
		g.gridx = 1;
		g.fill = fill;
		add(c, g);
		nextRow();
	}

	/** A row holding only the component, across the whole width. */
	public void addComponent(Component c, Insets insets) {
		addComponent(c, GridBagConstraints.HORIZONTAL, insets);
	}

	/** A row holding only the component, which fills as fill says. */
	public void addComponent(Component c, int fill, Insets insets) {
		GridBagConstraints g = constraints(insets);
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.fill = fill;
		add(c, g);
		nextRow();
	}

	private void nextRow() {
		row++;
		remove(filler);
		GridBagConstraints g = constraints(new Insets(0, 0, 0, 0));
		g.weighty = 1;
		add(filler, g);
	}

	private GridBagConstraints constraints(Insets insets) {
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = row;
		g.weightx = 1;
		g.anchor = GridBagConstraints.WEST;
		g.insets = insets;
		return g;
	}
}
