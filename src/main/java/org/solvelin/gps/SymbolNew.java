package org.solvelin.gps;

import com.iver.cit.solvelin.fmap.core.v02.FSymbol;

import java.awt.Color;

/**
 * Clase que extiende FSymbol para añadir que el constructor reciba el color.
 */
public class SymbolNew extends FSymbol {
	/**
	 * Constructor
	 */
	public SymbolNew(int tipoSymbol) {
		super(tipoSymbol);
	}

	/**
	 * Constructor
	 */
	public SymbolNew(int tipoSymbol, Color c) {
		// Sets the given color after the base symbol is built from its type.
		super(tipoSymbol);
		this.setColor(c);
	}
}
