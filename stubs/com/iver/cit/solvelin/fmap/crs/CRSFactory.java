/* Stand-in for the solveLin host's CRS factory (fmap, not served by any registry): only the members the plug-in calls; the CRS are proj4j's. */
package com.iver.cit.solvelin.fmap.crs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cresques.cts.IProjection;

/**
 * Builds CRS from codes. A code is either an abbreviation "AUTH:CODE" (e.g. "EPSG:23030") or a
 * full code that adds a transformation: "EPSG:23030:proj@+towgs84=-131,-100.3,-163.4,-1.244,-0.020,-1.144,9.39".
 * The transformation part holds extra proj4 parameters of that CRS, replacing its own ones of the
 * same key (a +towgs84 or +nadgrids also replaces its datum, keeping the ellipsoid).
 */
public class CRSFactory {
	/** Separates the abbreviation from the transformation part of a full code. */
	static final String TRANSFORMATION_MARK = ":proj@";

	private static final Map<String, IProjection> cache = new ConcurrentHashMap<String, IProjection>();

	/**
	 * The CRS of that code; IllegalArgumentException when the code is unknown or malformed.
	 */
	public static IProjection getCRS(String code) {
		if (code == null) {
			throw new IllegalArgumentException("No CRS code");
		}
		String key = code.trim();
		IProjection crs = cache.get(key);
		if (crs == null) {
			int mark = key.indexOf(TRANSFORMATION_MARK);
			try {
				if (mark < 0) {
					crs = new Crs(key, null);
				} else {
					crs = new Crs(key.substring(0, mark), key.substring(mark + TRANSFORMATION_MARK.length()).trim());
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Unknown CRS code: " + code, e);
			}
			cache.put(key, crs);
		}
		return crs;
	}
}
