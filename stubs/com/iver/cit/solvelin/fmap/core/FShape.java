/* Stand-in for the solveLin host's shape type constants (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.core;

/**
 * Geometry and layer shape types. A geometry type may add the Z flag to its base type.
 */
public interface FShape {
	int POINT = 1;
	int LINE = 2;
	int POLYGON = 4;
	/** A layer of mixed points and lines. */
	int MULTI = 16;
	/** Flag of geometries that carry a Z per vertex. */
	int Z = 0x200;
}
