/* Stand-in for the solveLin host's geometry interface (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.core;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

import org.cresques.cts.ICoordTrans;

/**
 * A feature's geometry: a path of vertices (one vertex for a point).
 */
public interface IGeometry {
	/** FShape.POINT, LINE or POLYGON, plus FShape.Z when it has Z values. */
	int getGeometryType();

	/** Its vertices, through at when not null. */
	PathIterator getPathIterator(AffineTransform at);

	/** Converts its x and y in place (Z is kept). */
	void reProject(ICoordTrans ct);

	/** A deep copy. */
	IGeometry cloneGeometry();
}
