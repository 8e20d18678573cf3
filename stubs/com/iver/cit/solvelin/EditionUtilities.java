/* Stand-in for the solveLin host's edition helpers (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin;

import com.iver.cit.solvelin.fmap.drivers.ILayerDefinition;
import com.iver.cit.solvelin.fmap.drivers.SHPLayerDefinition;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;

import org.solvelin.exceptions.BaseException;

/**
 * Helpers of the editing tools.
 */
public class EditionUtilities {
	/** The definition of the layer as it is: name, shape type, fields, CRS and file. */
	public static ILayerDefinition createLayerDefinition(FLyrVect layer) throws BaseException {
		SHPLayerDefinition def = new SHPLayerDefinition();
		def.setName(layer.getName());
		def.setShapeType(layer.getShapeType());
		def.setFieldsDesc(layer.getRecordset().getFieldsDescription());
		def.setProjection(layer.getProjection());
		def.setFile(layer.getFile());
		return def;
	}
}
