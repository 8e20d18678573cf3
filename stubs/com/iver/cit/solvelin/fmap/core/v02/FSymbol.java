/* Stand-in for the solveLin host's symbol (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.core.v02;

import java.awt.Color;

/**
 * How a geometry is drawn: its colour and size (pixels), with a description.
 */
public class FSymbol {
	/** The FShape type it draws (every type is drawn the same way here). */
	@SuppressWarnings("unused")
	private final int type;
	private int size = 3;
	private Color color = Color.BLACK;
	private String description;

	/**
	 * @param type the FShape type it draws
	 */
	public FSymbol(int type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
