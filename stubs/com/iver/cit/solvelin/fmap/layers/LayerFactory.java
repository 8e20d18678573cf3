/* Stand-in for the solveLin host's layer factory (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import com.hardcode.driverManager.WriterManager;
import com.iver.cit.solvelin.fmap.drivers.DriverIOException;
import com.iver.cit.solvelin.fmap.edition.writers.shp.ShpWriter;

import java.io.File;
import java.util.Collections;
import java.util.function.Supplier;

import org.cresques.cts.IProjection;

/**
 * Opens layers and hands out writers. The only driver and writer are the shapefile ones.
 */
public class LayerFactory {
	private static final WriterManager wm = new WriterManager(
			Collections.<String, Supplier<Object>>singletonMap("Shape Writer", ShpWriter::new));

	/** The writers: "Shape Writer" gives a new ShpWriter. */
	public static WriterManager getWM() {
		return wm;
	}

	/**
	 * Reads the shapefile (.shp with its .dbf) into a vector layer held in memory.
	 *
	 * @param driverName the host's driver name; every file here is read as a shapefile
	 */
	public static FLayer createLayer(String layerName, String driverName, File file, IProjection proj) throws DriverIOException {
		ShpReader r = new ShpReader(file);
		return new FLyrVect(layerName, proj, file, r.shapeType, r.fields, r.features);
	}
}
