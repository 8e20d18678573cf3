/* Stand-in for the solveLin host's graphic (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.rendering;

import com.iver.cit.solvelin.fmap.core.IGeometry;

/**
 * A geometry of the graphics layer, drawn with the layer's symbol of that index.
 */
public class FGraphic {
	private final IGeometry geom;
	private final int idSymbol;

	public FGraphic(IGeometry geom, int idSymbol) {
		this.geom = geom;
		this.idSymbol = idSymbol;
	}

	public IGeometry getGeom() {
		return geom;
	}

	public int getIdSymbol() {
		return idSymbol;
	}
}
