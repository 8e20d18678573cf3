/* Stand-in for the solveLin application's Add-layer wizard page (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.gui;

import com.iver.cit.solvelin.fmap.MapControl;
import com.iver.cit.solvelin.fmap.layers.FLayer;

import javax.swing.JPanel;

/**
 * A tab of the host's Add-layer dialog. The dialog creates it (no-argument constructor), gives it
 * the view's map control, calls initWizard(), and on OK adds getLayer() to the view.
 */
public abstract class WizardPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Property fired by callStateChanged, with the old and new Boolean. */
	public static final String STATE_PROPERTY = "wizardState";

	private String tabName = "";
	private MapControl mapCtrl;
	private boolean state = false;

	/** Builds the page; called once the map control is set. */
	public abstract void initWizard();

	/** The layer the page produces, or null. */
	public abstract FLayer getLayer();

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public MapControl getMapCtrl() {
		return mapCtrl;
	}

	public void setMapCtrl(MapControl mapCtrl) {
		this.mapCtrl = mapCtrl;
	}

	/** Tells the listeners of STATE_PROPERTY whether the page can finish (OK may be pressed). */
	public void callStateChanged(boolean finishable) {
		boolean old = state;
		state = finishable;
		firePropertyChange(STATE_PROPERTY, old, finishable);
	}
}
