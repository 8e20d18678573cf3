/* Stand-in for the solveLin host's layer collection (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a map, in drawing order.
 */
public class FLayers {
	private final List<FLayer> layers = new ArrayList<FLayer>();

	public synchronized void addLayer(FLayer layer) {
		layers.add(layer);
	}

	public synchronized int getLayersCount() {
		return layers.size();
	}

	public synchronized FLayer getLayer(int index) {
		return layers.get(index);
	}

	/** The active layers, in drawing order. */
	public synchronized FLayer[] getActives() {
		List<FLayer> actives = new ArrayList<FLayer>();
		for (FLayer l : layers) {
			if (l.isActive()) {
				actives.add(l);
			}
		}
		return actives.toArray(new FLayer[actives.size()]);
	}

	public synchronized void setAllActives(boolean active) {
		for (FLayer l : layers) {
			l.setActive(active);
		}
	}
}
