/* Stand-in for the solveLin host's coordinate transformation (fmap, not served by any registry): the ICoordTrans of its CRS, on proj4j. */
package com.iver.cit.solvelin.fmap.crs;

import java.awt.geom.Point2D;

import org.cresques.cts.ICoordTrans;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts points between two CRS with proj4j (geographic ones in degrees).
 */
class CoordTrans implements ICoordTrans {
	private final CoordinateTransform ct;

	CoordTrans(Crs orig, Crs dest) {
		this.ct = new CoordinateTransformFactory().createTransform(orig.crs, dest.crs);
	}

	public Point2D convert(Point2D src, Point2D dst) {
		ProjCoordinate out = new ProjCoordinate();
		synchronized (ct) {
			ct.transform(new ProjCoordinate(src.getX(), src.getY()), out);
		}
		if (dst == null) {
			dst = new Point2D.Double();
		}
		dst.setLocation(out.x, out.y);
		return dst;
	}
}
