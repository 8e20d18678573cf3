package org.solvelin.gps.driver.gpsbabel.tasks;

import com.hardcode.gdbms.engine.values.Value;
import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.core.FGeometry;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.layers.FBitSet;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.layers.ReadableVectorial;
import com.iver.cit.solvelin.fmap.rendering.XmlBuilder;

import java.awt.geom.PathIterator;
import java.io.BufferedWriter;

import org.cresques.cts.ICoordTrans;
import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;

/**
 * Uploads the points of a layer as waypoints using GpsBabel's
 * native driver.
 */
public class UploadWaypoints extends GpsBabelUploader {
	/**
	 * -w selects waypoint mode. GPX is read from "-" (stdin) and written to the device at "usb:".
	 * getCmd returns this array.
	 */
	private String[] UPLOAD_WAYPOINTS_CMD = {GPSBABEL_BIN, "-w", "-i", "gpx", "-f", "-", "-o", "garmin", "-F", "usb:"};
	private FLyrVect layer;
	private int[] mapping;
	private boolean uploadSelected;

	/**
	 * Transforms each geometry from the layer's CRS to the GPS CRS before it is written.
	 */
	private ICoordTrans ct = null;

	/**
	 * Number of waypoints written so far; names the waypoints when no name field is mapped.
	 */
	private int written = 0;

	/**
	 * Tests arguments that are being passed to the execute
	 * task.
	 */
	private void validateInput() {
		if (layer == null) {
			throw new IllegalArgumentException("Layer argument cannot be null");
		}
		if (mapping == null ) {
			throw new IllegalArgumentException("GPSDriver mappedFieldIndices argument cannot be null");
		}
	}

	public String getID() {
		return "solveLin GPS Waypoint uploader";
	}

	protected String[] getCmd() {
		return UPLOAD_WAYPOINTS_CMD;
	}

	/**
	 * All waypoints are built in one XmlBuilder and written in a single call. The source is
	 * started here and stopped on every exit path: normal end, cancellation or error.
	 */
	protected void writeGpxContent(BufferedWriter writer) throws CancelledException, Exception {
		validateInput();

		ReadableVectorial va = getLayer().getSource();
		va.start();
		try {
			FBitSet bitSet = getLayer().getRecordset().getSelection();
			XmlBuilder xmlbuilder = new XmlBuilder();
			written = 0;
			// With an empty selection the whole layer is uploaded
			if (uploadSelected && bitSet.cardinality() != 0) {
				for (int i=bitSet.nextSetBit(0); i>=0; i=bitSet.nextSetBit(i+1)) {
					if (cancelled) {
						throw new CancelledException(this);
					}
					writeGpxWaypoints(xmlbuilder, va.getShape(i), getLayer().getRecordset().getRow(i));
				}
			} else {
				int rowCount = va.getShapeCount();
				for (int i=0; i < rowCount; i++) {
					if (cancelled) {
						throw new CancelledException(this);
					}
					writeGpxWaypoints(xmlbuilder, va.getShape(i), getLayer().getRecordset().getRow(i));
				}
			}
			if (cancelled) {
				throw new CancelledException(this);
			}
			writer.write(xmlbuilder.getXML());
		} catch (CancelledException e) {
			throw e;
		} catch (Exception e) {
			PluginServices.getLogger().error("", e);
			throw e;
		} finally {
			va.stop();
		}
	}

	/**
	 * Only geometries with the point flag are written; each vertex becomes a wpt, with its Z as
	 * ele when the geometry has it (and it is not NaN), its name from mapping[0] (or its number
	 * in the upload when that is -1) and its comment from mapping[1] when given.
	 */
	protected void writeGpxWaypoints(XmlBuilder xmlbuilder, IGeometry geom, Value[] values) throws CancelledException {
		if (geom == null) {
			return;
		}
		int geomType = geom.getGeometryType();
		// 1: point geometry type flag
		if ((geomType & FShape.POINT) != FShape.POINT) {
			return;
		}
		if (ct != null) {
			geom = geom.cloneGeometry();
			geom.reProject(ct);
		}
		String name = null;
		if (getMapping().length > 0 && getMapping()[0] != -1) {
			name = values[getMapping()[0]].toString();
		}
		String comment = null;
		if (getMapping().length > 1 && getMapping()[1] != -1) {
			comment = values[getMapping()[1]].toString();
		}

		double zs[] = null;
		// 0x200: geometry with Z coordinates
		if ((geomType & FShape.Z) == FShape.Z && geom instanceof FGeometry) {
			zs = ((FGeometry) geom).getZs();
		}
		PathIterator iterator = geom.getPathIterator(null);
		double segment[] = new double[6];
		int counter = 0;
		while (!iterator.isDone()) {
			if (cancelled) {
				throw new CancelledException(this);
			}
			int segmentType = iterator.currentSegment(segment);
			if (segmentType == PathIterator.SEG_MOVETO || segmentType == PathIterator.SEG_LINETO) {
				xmlbuilder.openTag("wpt", "lat", new Double(segment[1]).toString(), "lon", new Double(segment[0]).toString());
				if (zs != null && counter < zs.length && !Double.isNaN(zs[counter])) {
					xmlbuilder.writeTag("ele", new Double(zs[counter]).toString());
				}
				xmlbuilder.writeTag("name", name != null ? name : String.valueOf(written));
				if (comment != null) {
					xmlbuilder.writeTag("cmt", comment);
				}
				xmlbuilder.closeTag();
				written++;
			}
			iterator.next();
			counter++;
		}
	}

	public void setCt(ICoordTrans ct) {
		this.ct = ct;
	}

	/**
	 * Sets the mapping object, indicating how layer fields
	 * are related to GPX fields (0 name, 1 comment; -1 for none).
	 *
	 * @param mapping
	 */
	public void setMapping(int[] mapping) {
		this.mapping = mapping;
	}

	public int[] getMapping() {
		return mapping;
	}

	/**
	 * Indicates that only selected elements from the layer
	 * must be uploaded
	 * @param uploadSelected
	 */
	public void setUploadSelected(boolean uploadSelected) {
		this.uploadSelected = uploadSelected;
	}

	/**
	 * Sets the layer to extract information from
	 *
	 * @param layer the layer
	 */
	public void setLayer(FLyrVect layer) {
		this.layer = layer;
	}

	public FLyrVect getLayer() {
		return layer;
	}
}
