/* Stand-in for the solveLin host's single-symbol legend (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.rendering;

import com.iver.cit.solvelin.fmap.core.v02.FSymbol;

/**
 * A legend drawing every feature with one symbol. The stand-in map control draws without
 * legends, so a layer only keeps it.
 */
public class SingleSymbolLegend {
	@SuppressWarnings("unused")
	private final FSymbol symbol;
	@SuppressWarnings("unused")
	private boolean useDefaultSymbol;

	public SingleSymbolLegend(FSymbol symbol) {
		this.symbol = symbol;
	}

	public void useDefaultSymbol(boolean use) {
		useDefaultSymbol = use;
	}
}
