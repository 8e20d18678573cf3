/* Stand-in for the solveLin host's read-only vector driver interface (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.drivers;

import com.hardcode.gdbms.engine.values.Value;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.rendering.styling.labeling.ILabelingStrategy;

/**
 * Serves a layer's geometries and attribute rows, read only. Row i holds the attributes of shape i.
 */
public interface VectorialDriver {
	/** An FShape type. */
	int getShapeType();

	int getShapeCount();

	IGeometry getShape(int index);

	String getName();

	int getFieldCount();

	String getFieldName(int fieldId);

	/** A java.sql.Types type. */
	int getFieldType(int fieldId);

	int getFieldWidth(int fieldId);

	long getRowCount();

	Value getFieldValue(long rowIndex, int fieldId);

	/** The labeling the layer gets by default, or null. */
	ILabelingStrategy getDefaultLabelingStrategy();
}
