/* Stand-in for the solveLin host's feature (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.core;

import com.hardcode.gdbms.engine.values.Value;

/**
 * A row of a vector layer: its geometry, its attribute values and its id.
 */
public class DefaultFeature {
	private final IGeometry geometry;
	private final Value[] attributes;
	/** Kept for the host's edition history, which this stand-in has not. */
	@SuppressWarnings("unused")
	private final String id;

	public DefaultFeature(IGeometry geometry, Value[] attributes, String id) {
		this.geometry = geometry;
		this.attributes = attributes;
		this.id = id;
	}

	public IGeometry getGeometry() {
		return geometry;
	}

	public Value[] getAttributes() {
		return attributes;
	}
}
