package org.solvelin.gps.driver;

import com.hardcode.gdbms.engine.values.Value;
import com.hardcode.gdbms.engine.values.ValueFactory;
import com.iver.cit.solvelin.fmap.core.GeneralPathX;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.drivers.VectorialDriver;

import java.awt.geom.Point2D;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSWaypoint;

/**
 * Base of the read only GPS layer drivers. A subclass fills the parallel arrays in its
 * constructor: one geometry and one row of values per feature, and one name, type and width per
 * column. This class serves them through the host's vector driver interface.
 */
public abstract class GPSLayerDriver implements VectorialDriver {

	/** Column names, at most 10 characters each (the DBF limit of the shapefiles). */
	public final static String ID_FIELD_NAME = "ID";
	public final static String SYMBOL_NAME_FIELD_NAME = "SYMBOL";
	public final static String LONGITUDE_FIELD_NAME = "LONGITUDE";
	public final static String LATITUDE_FIELD_NAME = "LATITUDE";
	public final static String ALTITUDE_FIELD_NAME = "ALTITUDE";
	public final static String COMMENT_FIELD_NAME = "COMMENT";
	public final static String MAX_LONGITUDE_FIELD_NAME = "MAX_LON";
	public final static String MIN_LONGITUDE_FIELD_NAME = "MIN_LON";
	public final static String MAX_LATITUDE_FIELD_NAME = "MAX_LAT";
	public final static String MIN_LATITUDE_FIELD_NAME = "MIN_LAT";
	public final static String MAX_ALTITUDE_FIELD_NAME = "MAX_ALT";
	public final static String MIN_ALTITUDE_FIELD_NAME = "MIN_ALT";
	public final static String COLOR_FIELD_NAME = "COLOR";
	public final static String TYPE_FIELD_NAME = "TYPE";

	/** Values of the mixed layer's INTEGER type column. */
	public final static Value waypointTypeValue = ValueFactory.createValue(1);
	public final static Value routeTypeValue = ValueFactory.createValue(2);
	public final static Value trackTypeValue = ValueFactory.createValue(3);

	/** Symbol of the layer's features. */
	protected FSymbol symbol;
	/** Column names, types (java.sql.Types) and widths, by column index. */
	protected String[] fieldNames;
	protected int[] fieldTypes;
	protected int[] fieldWidths;
	/** One geometry and one row of values per feature, at the same index. */
	protected IGeometry[] geometries;
	protected Value[][] values;

	/**
	 * The waypoint as a point with x = longitude and y = latitude.
	 */
	public static Point2D waypoint2Point2D(GPSWaypoint waypoint) {
		return new Point2D.Double(waypoint.getLongitude(), waypoint.getLatitude());
	}

	/**
	 * A polyline through the waypoints, in their order (x = longitude, y = latitude). An empty
	 * list gives an empty path.
	 */
	public static GeneralPathX waypoints2GeneralPathX(List<GPSWaypoint> waypoints) {
		GeneralPathX path = new GeneralPathX();
		for (int i = 0; i < waypoints.size(); i++) {
			GPSWaypoint w = waypoints.get(i);
			if (i == 0) {
				path.moveTo(w.getLongitude(), w.getLatitude());
			} else {
				path.lineTo(w.getLongitude(), w.getLatitude());
			}
		}
		return path;
	}

	/**
	 * The altitudes of the waypoints, one per vertex of waypoints2GeneralPathX; an unknown (NaN)
	 * altitude gives 0.
	 */
	public static double[] waypoints2zs(List<GPSWaypoint> waypoints) {
		double[] zs = new double[waypoints.size()];
		for (int i = 0; i < zs.length; i++) {
			double z = waypoints.get(i).getAltitude();
			zs[i] = Double.isNaN(z) ? 0 : z;
		}
		return zs;
	}

	public int getShapeCount() {
		return geometries.length;
	}

	public IGeometry getShape(int index) {
		return geometries[index];
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	public String getFieldName(int fieldId) {
		return fieldNames[fieldId];
	}

	public int getFieldType(int fieldId) {
		return fieldTypes[fieldId];
	}

	public int getFieldWidth(int fieldId) {
		return fieldWidths[fieldId];
	}

	public long getRowCount() {
		return values.length;
	}

	public Value getFieldValue(long rowIndex, int fieldId) {
		return values[(int) rowIndex][fieldId];
	}
}
