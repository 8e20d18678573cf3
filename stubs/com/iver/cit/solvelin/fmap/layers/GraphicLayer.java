/* Stand-in for the solveLin host's graphics layer of a map (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.rendering.FGraphic;

import java.util.ArrayList;
import java.util.List;

/**
 * Graphics drawn over a map's layers, each with a symbol of the layer's symbol list.
 */
public class GraphicLayer {
	private final List<FSymbol> symbols = new ArrayList<FSymbol>();
	private final List<FGraphic> graphics = new ArrayList<FGraphic>();

	/** Drops every graphic and symbol. */
	public synchronized void clearAllGraphics() {
		graphics.clear();
		symbols.clear();
	}

	/** Adds a symbol and returns its index, by which graphics name it. */
	public synchronized int addSymbol(FSymbol symbol) {
		symbols.add(symbol);
		return symbols.size() - 1;
	}

	public synchronized FSymbol getSymbol(int index) {
		return symbols.get(index);
	}

	public synchronized void addGraphic(FGraphic graphic) {
		graphics.add(graphic);
	}

	public synchronized int getNumGraphics() {
		return graphics.size();
	}

	public synchronized FGraphic getGraphic(int index) {
		return graphics.get(index);
	}
}
