/* Stand-in for the solveLin host's selection bit set (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import java.util.BitSet;

/**
 * The selected rows of a layer: bit i set when row i is selected.
 */
public class FBitSet extends BitSet {
	private static final long serialVersionUID = 1L;
}
