/* Stand-in for the solveLin host's layer (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import org.cresques.cts.IProjection;

/**
 * A named layer of a map in a CRS, active (selected in the table of contents) or not.
 */
public abstract class FLayer {
	private String name;
	private boolean active;
	private final IProjection projection;

	protected FLayer(String name, IProjection projection) {
		this.name = name;
		this.projection = projection;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public IProjection getProjection() {
		return projection;
	}
}
