/* Stand-in for the host's coordinate transformation interface (org.cresques.cts, not served by any registry): only the members the plug-in calls. */
package org.cresques.cts;

import java.awt.geom.Point2D;

/**
 * Converts points from one CRS to another.
 */
public interface ICoordTrans {
	/**
	 * Converts src (x = longitude or easting, y = latitude or northing) into dst, or into a new
	 * point when dst is null, and returns it.
	 */
	Point2D convert(Point2D src, Point2D dst);
}
