/* Stand-in for the solveLin host's vector layer (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.layers;

import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.drivers.FieldDescription;
import com.iver.cit.solvelin.fmap.edition.VectorialEditableAdapter;
import com.iver.cit.solvelin.fmap.rendering.SingleSymbolLegend;

import java.io.File;
import java.util.List;

import org.cresques.cts.IProjection;
import org.solvelin.exceptions.BaseException;

/**
 * A vector layer of a shapefile, its features held in memory. While editing, its source is a
 * VectorialEditableAdapter over the same features.
 */
public class FLyrVect extends FLayer {
	private final File file;
	private final int shapeType;
	final FieldDescription[] fields;
	private final ReadableVectorial source;
	private VectorialEditableAdapter editor;
	private final SelectableDataSource recordset = new SelectableDataSource(this);
	@SuppressWarnings("unused")
	private SingleSymbolLegend legend;

	FLyrVect(String name, IProjection projection, File file, int shapeType, FieldDescription[] fields, List<DefaultFeature> features) {
		super(name, projection);
		this.file = file;
		this.shapeType = shapeType;
		this.fields = fields;
		this.source = new ReadableVectorial(features);
	}

	/** An FShape type (POINT, LINE, POLYGON or MULTI). */
	public int getShapeType() throws BaseException {
		return shapeType;
	}

	/** The editing adapter while editing, else the plain source. */
	public ReadableVectorial getSource() {
		return editor != null ? editor : source;
	}

	public SelectableDataSource getRecordset() {
		return recordset;
	}

	/** The .shp file the layer was read from. */
	public File getFile() {
		return file;
	}

	/**
	 * Starts editing with a new adapter, or stops it: rows added and not saved are dropped.
	 */
	public void setEditing(boolean editing) {
		if (editing && editor == null) {
			editor = new VectorialEditableAdapter(this);
		} else if (!editing) {
			editor = null;
		}
	}

	public void setLegend(SingleSymbolLegend legend) {
		this.legend = legend;
	}
}
