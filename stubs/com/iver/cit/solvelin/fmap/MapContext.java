/* Stand-in for the solveLin host's map model (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap;

import com.iver.cit.solvelin.fmap.layers.FLayers;
import com.iver.cit.solvelin.fmap.layers.GraphicLayer;

import org.cresques.cts.IProjection;

/**
 * A map: its CRS, its layers and its graphics layer.
 */
public class MapContext {
	private final IProjection projection;
	private final FLayers layers = new FLayers();
	private final GraphicLayer graphicsLayer = new GraphicLayer();

	public MapContext(IProjection projection) {
		this.projection = projection;
	}

	public IProjection getProjection() {
		return projection;
	}

	public FLayers getLayers() {
		return layers;
	}

	public GraphicLayer getGraphicsLayer() {
		return graphicsLayer;
	}
}
