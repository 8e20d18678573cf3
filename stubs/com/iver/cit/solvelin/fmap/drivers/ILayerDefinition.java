/* Stand-in for the solveLin host's layer definition interface (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.drivers;

import org.cresques.cts.IProjection;

/**
 * What a writer needs to know of a layer: name, shape type, fields and CRS.
 */
public interface ILayerDefinition {
	String getName();

	/** An FShape type. */
	int getShapeType();

	FieldDescription[] getFieldsDesc();

	IProjection getProjection();
}
