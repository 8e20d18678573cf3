/* Stand-in for the solveLin host's geometry (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.core;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import org.cresques.cts.ICoordTrans;

/**
 * A point, polyline or polygon over a GeneralPathX, with one Z per vertex when 3D.
 */
public class FGeometry implements IGeometry {
	private final int type;
	private final GeneralPathX path;
	private final double[] zs;

	/**
	 * @param type FShape.POINT, LINE or POLYGON
	 * @param zs one Z per vertex of path, or null for 2D
	 */
	public FGeometry(int type, GeneralPathX path, double[] zs) {
		this.type = type;
		this.path = path;
		this.zs = zs;
	}

	public int getGeometryType() {
		return zs == null ? type : type | FShape.Z;
	}

	/** The Z of each vertex, or null for a 2D geometry. */
	public double[] getZs() {
		return zs;
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	public void reProject(ICoordTrans ct) {
		Point2D p = new Point2D.Double();
		for (int i = 0; i < path.getNumPoints(); i++) {
			p.setLocation(path.getX(i), path.getY(i));
			ct.convert(p, p);
			path.setPoint(i, p.getX(), p.getY());
		}
	}

	public IGeometry cloneGeometry() {
		return new FGeometry(type, path.copy(), zs == null ? null : zs.clone());
	}
}
