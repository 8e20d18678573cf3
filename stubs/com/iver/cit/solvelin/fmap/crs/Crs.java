/* Stand-in for the solveLin host's CRS (fmap, not served by any registry): the IProjection the CRS factory builds, on proj4j. */
package com.iver.cit.solvelin.fmap.crs;

import java.util.ArrayList;
import java.util.List;

import org.cresques.cts.ICoordTrans;
import org.cresques.cts.IProjection;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * A proj4j CRS with its abbreviation and optional transformation parameters.
 */
class Crs implements IProjection {
	private static final org.locationtech.proj4j.CRSFactory proj4 = new org.locationtech.proj4j.CRSFactory();

	private final String abrev;
	private final String transformation;
	final CoordinateReferenceSystem crs;

	/**
	 * @param abrev "AUTH:CODE", resolved by proj4j's registry
	 * @param transformation extra proj4 parameters, or null
	 */
	Crs(String abrev, String transformation) {
		String[] parts = abrev.split(":");
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			throw new IllegalArgumentException("Not an AUTH:CODE abbreviation: " + abrev);
		}
		this.abrev = parts[0].toUpperCase() + ":" + parts[1];
		CoordinateReferenceSystem base = proj4.createFromName(this.abrev);
		if (transformation == null || transformation.isEmpty()) {
			this.transformation = null;
			this.crs = base;
		} else {
			this.transformation = transformation;
			this.crs = proj4.createFromParameters(getFullCode(), merge(base, transformation.split("\\s+")));
		}
	}

	/**
	 * The base parameters less those the extra ones replace, then the extra ones. A datum shift
	 * (+towgs84, +nadgrids) drops the base datum, its shift and grids, keeping the ellipsoid.
	 */
	private static String[] merge(CoordinateReferenceSystem base, String[] extra) {
		List<String> keys = new ArrayList<String>();
		boolean shift = false;
		for (String e : extra) {
			String k = key(e);
			keys.add(k);
			shift |= k.equals("towgs84") || k.equals("nadgrids");
		}
		List<String> out = new ArrayList<String>();
		boolean hasEllps = false;
		for (String p : base.getParameters()) {
			String k = key(p);
			hasEllps |= k.equals("ellps") || k.equals("a");
			if (keys.contains(k) || (shift && (k.equals("datum") || k.equals("towgs84") || k.equals("nadgrids")))) {
				continue;
			}
			out.add(p);
		}
		if (shift && !hasEllps) {
			out.add("+ellps=" + base.getDatum().getEllipsoid().getShortName());
		}
		for (String e : extra) {
			out.add(e);
		}
		return out.toArray(new String[out.size()]);
	}

	private static String key(String param) {
		String k = param.startsWith("+") ? param.substring(1) : param;
		int eq = k.indexOf('=');
		return eq < 0 ? k : k.substring(0, eq);
	}

	public String getAbrev() {
		return abrev;
	}

	public String getFullCode() {
		return transformation == null ? abrev : abrev + CRSFactory.TRANSFORMATION_MARK + transformation;
	}

	public ICoordTrans getCT(IProjection dest) {
		return new CoordTrans(this, (Crs) dest);
	}

	public String toString() {
		return getFullCode();
	}
}
