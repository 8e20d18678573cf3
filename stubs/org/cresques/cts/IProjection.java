/* Stand-in for the host's CRS interface (org.cresques.cts, not served by any registry): only the members the plug-in calls. */
package org.cresques.cts;

/**
 * A coordinate reference system, possibly with a chosen datum transformation.
 */
public interface IProjection {
	/** The abbreviation, e.g. "EPSG:23030". */
	String getAbrev();

	/** The abbreviation plus the transformation part when there is one. */
	String getFullCode();

	/** The conversion from this CRS to dest. */
	ICoordTrans getCT(IProjection dest);
}
