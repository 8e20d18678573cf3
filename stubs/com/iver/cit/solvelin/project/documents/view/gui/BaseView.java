/* Stand-in for the solveLin application's base view window (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.project.documents.view.gui;

import com.iver.andami.ui.mdiManager.SingletonWindow;
import com.iver.cit.solvelin.fmap.MapControl;

import javax.swing.JPanel;

/**
 * A window showing a map control.
 */
public abstract class BaseView extends JPanel implements SingletonWindow {
	private static final long serialVersionUID = 1L;

	public abstract MapControl getMapControl();
}
