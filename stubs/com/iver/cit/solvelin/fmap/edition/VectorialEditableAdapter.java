/* Stand-in for the solveLin host's editing adapter of a vector layer (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.edition;

import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.edition.writers.shp.ShpWriter;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.layers.ReadableVectorial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.solvelin.exceptions.BaseException;

/**
 * A layer's source while editing: its features followed by the rows added. saveEdits writes them
 * all and makes the added rows part of the layer.
 */
public class VectorialEditableAdapter extends ReadableVectorial {
	private final File file;
	private final List<DefaultFeature> added = new ArrayList<DefaultFeature>();
	private int nextFID;

	public VectorialEditableAdapter(FLyrVect layer) {
		super(layer.getSource());
		this.file = layer.getFile();
		this.nextFID = features.size();
	}

	/** An id no row of the layer has yet. */
	public String getNewFID() {
		return Integer.toString(nextFID++);
	}

	/** Appends a row and returns its index. */
	public int addRow(DefaultFeature row, String description, int sourceType) {
		added.add(row);
		return count() - 1;
	}

	/** A writer of the layer's shapefile. */
	public ISpatialWriter getWriter() {
		ShpWriter w = new ShpWriter();
		w.setFile(file);
		return w;
	}

	/** Writes every row through the initialized writer, then keeps the added rows in the layer. */
	public void saveEdits(ISpatialWriter writer, int sourceType) throws BaseException {
		writer.preProcess();
		for (int i = 0; i < count(); i++) {
			writer.process(getFeature(i));
		}
		writer.postProcess();
		features.addAll(added);
		added.clear();
	}

	protected int count() {
		return features.size() + added.size();
	}

	protected DefaultFeature getFeature(int index) {
		return index < features.size() ? features.get(index) : added.get(index - features.size());
	}
}
