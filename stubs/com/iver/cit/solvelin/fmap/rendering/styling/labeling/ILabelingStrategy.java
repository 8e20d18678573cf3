/* Stand-in for the solveLin host's labeling strategy interface (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.rendering.styling.labeling;

/**
 * How a layer's features are labelled. No member is called.
 */
public interface ILabelingStrategy {
}
