/* Stand-in for the solveLin host's geometry factory (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.core;

/**
 * Builds points and polylines, 2D or with Z.
 */
public class ShapeFactory {
	public static IGeometry createPoint2D(double x, double y) {
		return new FGeometry(FShape.POINT, point(x, y), null);
	}

	public static IGeometry createPoint3D(double x, double y, double z) {
		return new FGeometry(FShape.POINT, point(x, y), new double[] { z });
	}

	public static IGeometry createPolyline2D(GeneralPathX path) {
		return new FGeometry(FShape.LINE, path, null);
	}

	/**
	 * @param zs one Z per vertex of path
	 */
	public static IGeometry createPolyline3D(GeneralPathX path, double[] zs) {
		if (zs.length != path.getNumPoints()) {
			throw new IllegalArgumentException(zs.length + " Z values for " + path.getNumPoints() + " vertices");
		}
		return new FGeometry(FShape.LINE, path, zs);
	}

	private static GeneralPathX point(double x, double y) {
		GeneralPathX p = new GeneralPathX();
		p.moveTo(x, y);
		return p;
	}
}
