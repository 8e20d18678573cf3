/* Stand-in for the solveLin application's view window (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.project.documents.view.gui;

import com.iver.andami.ui.mdiManager.WindowInfo;
import com.iver.cit.solvelin.fmap.MapControl;
import com.iver.cit.solvelin.project.documents.view.ProjectView;

import java.awt.BorderLayout;

import org.cresques.cts.IProjection;

/**
 * The window of a view document: its map control filling the window. One window per document.
 */
public class View extends BaseView {
	private static final long serialVersionUID = 1L;

	private final ProjectView model;
	private final MapControl mapControl = new MapControl();

	public View(ProjectView model) {
		this.model = model;
		setLayout(new BorderLayout());
		mapControl.setMapContext(model.getMapContext());
		add(mapControl, BorderLayout.CENTER);
	}

	public MapControl getMapControl() {
		return mapControl;
	}

	/** The CRS of the view's map. */
	public IProjection getProjection() {
		return mapControl.getProjection();
	}

	public ProjectView getModel() {
		return model;
	}

	public Object getWindowModel() {
		return model;
	}

	public WindowInfo getWindowInfo() {
		WindowInfo wi = new WindowInfo(WindowInfo.RESIZABLE | WindowInfo.MAXIMIZABLE | WindowInfo.ICONIFIABLE);
		wi.setTitle(model.getName());
		wi.setWidth(640);
		wi.setHeight(480);
		return wi;
	}
}
