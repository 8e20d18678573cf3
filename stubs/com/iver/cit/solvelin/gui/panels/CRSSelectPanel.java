/* Stand-in for the solveLin application's CRS selection panel (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.gui.panels;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.cresques.cts.IProjection;
import org.solvelin.crs.gui.panels.ProjChooserPanel;

/**
 * A panel showing a CRS with a button to change it. Listeners get an action event whose source is
 * that button once the user has chosen a new CRS.
 */
public abstract class CRSSelectPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The host's CRS chooser showing proj (may be null). */
	public static CRSSelectPanel getPanel(IProjection proj) {
		return new ProjChooserPanel(proj);
	}

	/** Whether a chosen CRS keeps the transformation of its full code (else only the CRS itself). */
	public abstract void setTransPanelActive(boolean active);

	public abstract void addActionListener(ActionListener l);

	public abstract JButton getJBtnChangeProj();

	/** The CRS chosen (or given), or null. */
	public abstract IProjection getCurProj();
}
