/* Stand-in for the solveLin host's attribute table of a layer (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import com.hardcode.gdbms.engine.values.Value;
import com.iver.cit.solvelin.fmap.drivers.FieldDescription;

/**
 * The attribute rows of a layer's current source, with the layer's selection.
 */
public class SelectableDataSource {
	private final FLyrVect layer;
	private FBitSet selection = new FBitSet();

	SelectableDataSource(FLyrVect layer) {
		this.layer = layer;
	}

	public FBitSet getSelection() {
		return selection;
	}

	public void setSelection(FBitSet selection) {
		this.selection = selection;
	}

	/** A copy of the values of row index, one per field. */
	public Value[] getRow(long index) {
		return layer.getSource().getFeature((int) index).getAttributes().clone();
	}

	public int getFieldCount() {
		return layer.fields.length;
	}

	public String getFieldName(int index) {
		return layer.fields[index].getFieldName();
	}

	/** The layer's fields with their lengths and decimals. */
	public FieldDescription[] getFieldsDescription() {
		return layer.fields.clone();
	}
}
