/* Stand-in for the solveLin host's edition event (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.edition;

/**
 * Sources of an edit.
 */
public class EditionEvent {
	/** An edit made on the map (geometries with their rows). */
	public static final int GRAPHIC = 0;
}
