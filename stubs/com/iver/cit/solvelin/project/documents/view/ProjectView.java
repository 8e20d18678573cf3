/* Stand-in for the solveLin application's view document (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.project.documents.view;

import com.iver.andami.ui.mdiManager.IWindow;
import com.iver.cit.solvelin.fmap.MapContext;
import com.iver.cit.solvelin.project.documents.ProjectDocument;
import com.iver.cit.solvelin.project.documents.view.gui.View;

/**
 * A view document: a map (its layers and CRS) that windows show.
 */
public class ProjectView extends ProjectDocument {
	private final MapContext mapContext;

	public ProjectView(String name, MapContext mapContext) {
		super(name, ProjectViewFactory.registerName);
		this.mapContext = mapContext;
	}

	public MapContext getMapContext() {
		return mapContext;
	}

	/** A new window showing this view. */
	public IWindow createWindow() {
		return new View(this);
	}
}
