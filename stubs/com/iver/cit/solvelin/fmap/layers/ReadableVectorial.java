/* Stand-in for the solveLin host's vector data source (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.drivers.DriverIOException;

import java.util.List;

/**
 * The features of a layer, held in memory. Shape i and row i of the recordset are one feature.
 */
public class ReadableVectorial {
	protected final List<DefaultFeature> features;

	ReadableVectorial(List<DefaultFeature> features) {
		this.features = features;
	}

	/** A source over the same features as base. */
	protected ReadableVectorial(ReadableVectorial base) {
		this.features = base.features;
	}

	/** Opens the source before reading (nothing to open in memory). */
	public void start() throws DriverIOException {
	}

	/** Closes the source after reading. */
	public void stop() throws DriverIOException {
	}

	public int getShapeCount() throws DriverIOException {
		return count();
	}

	/** A copy of the geometry of feature index (null for a null shape), as a file read gives. */
	public IGeometry getShape(int index) throws DriverIOException {
		IGeometry g = getFeature(index).getGeometry();
		return g == null ? null : g.cloneGeometry();
	}

	protected int count() {
		return features.size();
	}

	protected DefaultFeature getFeature(int index) {
		return features.get(index);
	}
}
