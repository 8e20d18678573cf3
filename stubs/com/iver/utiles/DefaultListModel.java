/* Stand-in for the solveLin host's list model (com.iver.utiles, not served by any registry): only the members the plug-in calls. */
package com.iver.utiles;

import java.util.List;

/**
 * A Swing list model filled from a list.
 */
public class DefaultListModel extends javax.swing.DefaultListModel<Object> {
	private static final long serialVersionUID = 1L;

	public DefaultListModel(List<?> items) {
		for (Object o : items) {
			addElement(o);
		}
	}
}
