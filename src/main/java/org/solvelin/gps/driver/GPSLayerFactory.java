/*
 * Builds shapefile-backed vector layers from GPS waypoints, routes and tracks, then fills them
 * with features. Each create method assembles a SHPLayerDefinition from the parallel static column
 * arrays, creates the file with ShpUtils.createShp, calls the matching add method and then
 * installs a single-symbol legend. Each add method puts the layer into editing through
 * startEdition and appends one feature per input item through addFeature. It then calls
 * stopEdition, which saves the edits and turns editing off. A failure on one item is logged and
 * that item is skipped, while a failed save is rethrown as a RuntimeException.
 */
package org.solvelin.gps.driver;

import com.hardcode.gdbms.engine.values.Value;
import com.hardcode.gdbms.engine.values.ValueFactory;
import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.EditionUtilities;
import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.ShapeFactory;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.drivers.FieldDescription;
import com.iver.cit.solvelin.fmap.drivers.ILayerDefinition;
import com.iver.cit.solvelin.fmap.drivers.SHPLayerDefinition;
import com.iver.cit.solvelin.fmap.edition.EditionEvent;
import com.iver.cit.solvelin.fmap.edition.ISpatialWriter;
import com.iver.cit.solvelin.fmap.edition.VectorialEditableAdapter;
import com.iver.cit.solvelin.fmap.layers.FLayer;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.rendering.SingleSymbolLegend;
import com.iver.utiles.StringUtilities;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.sql.Types;

import org.cresques.cts.IProjection;
import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.solvelin.exceptions.BaseException;
import org.solvelin.gps.GPSExtension;
import org.solvelin.gps.driver.fmp.ShpUtils;

public class GPSLayerFactory {

	/**
	 * The four waypoint arrays are parallel: index i of names, types, lengths and decimals
	 * describes the same column. addWayPoints fills its values array in this order (0 id, 1 symbol
	 * name, 2 longitude, 3 latitude, 4 altitude, 5 comment), so any reordering must be applied to
	 * all four arrays and to that method.
	 */
	public final static String[] waypointFieldNames = 
		new String[] {
			GPSLayerDriver.ID_FIELD_NAME,
			GPSLayerDriver.SYMBOL_NAME_FIELD_NAME,
			GPSLayerDriver.LONGITUDE_FIELD_NAME,
			GPSLayerDriver.LATITUDE_FIELD_NAME,
			GPSLayerDriver.ALTITUDE_FIELD_NAME,
			GPSLayerDriver.COMMENT_FIELD_NAME};

	public final static int[] waypointFieldTypes =
		new int[] {
			Types.VARCHAR,
			Types.VARCHAR,
			Types.DOUBLE,
			Types.DOUBLE,
			Types.DOUBLE,
			Types.VARCHAR};

	/**
	 * Coordinate columns are 22 characters wide, and the decimals array below gives them 8 of
	 * those as fraction digits.
	 */
	public final static int[] waypointFieldLengths =
		new int[] {
			6,
			20,
			22,
			22,
			22,
			40};

	public final static int[] waypointFieldDecimals =
		new int[] {
			 0,
			 0,
			 8,
			 8,
			 8,
			 0};

	/**
	 * The route arrays are parallel in the same way as the waypoint ones. addRoutes writes id at
	 * 0, max/min longitude at 1–2, max/min latitude at 3–4, max/min altitude at 5–6, the colour as
	 * a string at 7 and the comment at 8.
	 */
	public final static String[] routeFieldNames = 
		new String[] {
			GPSLayerDriver.ID_FIELD_NAME,
			GPSLayerDriver.MAX_LONGITUDE_FIELD_NAME,
			GPSLayerDriver.MIN_LONGITUDE_FIELD_NAME,
			GPSLayerDriver.MAX_LATITUDE_FIELD_NAME,
			GPSLayerDriver.MIN_LATITUDE_FIELD_NAME,
			GPSLayerDriver.MAX_ALTITUDE_FIELD_NAME,
			GPSLayerDriver.MIN_ALTITUDE_FIELD_NAME,
			GPSLayerDriver.COLOR_FIELD_NAME,
			GPSLayerDriver.COMMENT_FIELD_NAME};

	public final static int[] routeFieldTypes =
		new int[] {
			Types.VARCHAR,
			Types.DOUBLE,
			Types.DOUBLE,
			Types.DOUBLE,
			Types.DOUBLE,
			Types.DOUBLE,
			Types.DOUBLE,
			Types.VARCHAR,
			Types.VARCHAR};

	public final static int[] routeFieldLengths =
		new int[] {
			16,
			22,
			22,
			22,
			22,
			22,
			22,
			16,
			40};

	public final static int[] routeFieldDecimals =
		new int[] {
			0,
			8,
			8,
			8,
			8,
			8,
			8,
			0,
			0}; 

	/**
	 * addMixedFeatures fills rows in this column order: id, comment, then an integer type code
	 * that tells waypoints, routes and tracks apart.
	 */
	public final static String[] mixedFieldNames =
		new String[] {
			GPSLayerDriver.ID_FIELD_NAME,
			GPSLayerDriver.COMMENT_FIELD_NAME,
			GPSLayerDriver.TYPE_FIELD_NAME
		};

	public final static int[] mixedFieldTypes =
		new int[] {
			Types.VARCHAR,
			Types.VARCHAR,
			Types.INTEGER};

	public final static int[] mixedFieldLength =
		new int[] {
			6,
			40,
			2
		};

	/**
	 * lyrName is the shapefile to create. The layer's display name is that file's name followed by
	 * the localized "GPS_waypoints" text in square brackets.
	 */
	public static FLayer createWayPointsLayer(File lyrName, IProjection proj, GPSWaypoint[] waypoints) {
		SHPLayerDefinition shpDef = new SHPLayerDefinition();
		shpDef.setFile(lyrName);
		shpDef.setName(lyrName.getName() + " [" + PluginServices.getText(GPSLayerFactory.class, "GPS_waypoints") + "]");
		shpDef.setShapeType(FShape.POINT);
		// One FieldDescription is built per column, and its length comes from the names array, so
		// the type, decimals and lengths arrays must be at least as long.
		FieldDescription[] desc = new FieldDescription[waypointFieldNames.length];
		for (int i = 0; i < desc.length; i++) {
			desc[i] = new FieldDescription();
			desc[i].setFieldName(waypointFieldNames[i]);
			desc[i].setFieldType(waypointFieldTypes[i]);
			desc[i].setFieldDecimalCount(waypointFieldDecimals[i]);
			desc[i].setFieldLength(waypointFieldLengths[i]);
		}
		shpDef.setFieldsDesc(desc);
		shpDef.setProjection(proj);
		// The file must exist before features can be added, because addWayPoints edits the layer
		// returned here.
		FLyrVect lyr = ShpUtils.createShp(lyrName, shpDef);
		lyr.setName(shpDef.getName());
		addWayPoints(lyr, waypoints);
		// The legend is installed after the features are saved; a null waypoint symbol falls back
		// to a default symbol inside setLeyend.
		setLeyend(lyr, GPSExtension.getWaypointSymbol());
	    return lyr;
	}


	/**
	 * Same steps as createWayPointsLayer, but with a line shape type and the nine route columns.
	 */
	public static FLayer createRoutesLayer(File lyrName, IProjection proj, GPSRoute[] routes) {
		SHPLayerDefinition shpDef = new SHPLayerDefinition();
		shpDef.setFile(lyrName);
		shpDef.setName(lyrName.getName() + " [" + PluginServices.getText(GPSLayerFactory.class, "GPS_routes") + "]");
		shpDef.setShapeType(FShape.LINE);
		FieldDescription[] desc = new FieldDescription[routeFieldNames.length];
		for (int i = 0; i < desc.length; i++) {
			desc[i] = new FieldDescription();
			desc[i].setFieldName(routeFieldNames[i]);
			desc[i].setFieldType(routeFieldTypes[i]);
			desc[i].setFieldDecimalCount(routeFieldDecimals[i]);
			desc[i].setFieldLength(routeFieldLengths[i]);
		}
		shpDef.setFieldsDesc(desc);
		shpDef.setProjection(proj);
		FLyrVect lyr = ShpUtils.createShp(lyrName, shpDef);
		lyr.setName(shpDef.getName());
		addRoutes(lyr, routes);
		setLeyend(lyr, GPSExtension.getRouteSymbol());
		return lyr;
	}

	/**
	 * Tracks reuse the route schema and route-filling code, so a tracks file has the same columns
	 * as a routes file. Only the display name and the legend change, so setLeyend runs twice:
	 * first with the route symbol, then with the track symbol.
	 */
	public static FLayer createTracksLayer(File lyrName, IProjection proj, GPSTrack[] tracks) {
		FLyrVect lyr = (FLyrVect) createRoutesLayer(lyrName, proj, (GPSRoute[]) tracks);
		lyr.setName(lyrName.getName() + " [" + PluginServices.getText(GPSLayerFactory.class, "GPS_tracks") + "]");
		setLeyend(lyr, GPSExtension.getTrackSymbol());
		return lyr;
	}

	/**
	 * Editing is opened once, every waypoint is appended and the edits are saved once at the end.
	 */
	public static void addWayPoints(FLyrVect layer, GPSWaypoint[] waypoints) {
		VectorialEditableAdapter vea = startEdition(layer);
		for (int i = 0; i < waypoints.length; i++) {
			GPSLayerDriver.waypoint2Point2D(waypoints[i]);
			// The point's coordinates come straight from the waypoint, including NaN values. Only
			// the attribute columns below replace NaN, so a waypoint with NaN altitude gets 0.0 in
			// the altitude column while its geometry keeps NaN as z.
			IGeometry geom = ShapeFactory.createPoint3D(waypoints[i].getLongitude(),waypoints[i].getLatitude(),waypoints[i].getAltitude());
			Value[] values = new Value[waypointFieldNames.length];
			// Identification is stored as returned, whereas null symbol names and comments become
			// empty strings.
			values[0] = ValueFactory.createValue(waypoints[i].getIdentification());
			String symbolName = waypoints[i].getSymbolName();
			if (symbolName == null) {
				symbolName = "";
			}
			values[1] = ValueFactory.createValue(symbolName);

			// NaN is written as 0.0 in each numeric column.
			if (!Double.isNaN(waypoints[i].getLongitude())) {
				values[2] = ValueFactory.createValue(waypoints[i].getLongitude());
			} else {
				values[2] = ValueFactory.createValue(0.0);
			}
			if (!Double.isNaN(waypoints[i].getLatitude())) {
				values[3] = ValueFactory.createValue(waypoints[i].getLatitude());
			} else {
				values[3] = ValueFactory.createValue(0.0);
			}
			if (!Double.isNaN(waypoints[i].getAltitude())) {
				values[4] = ValueFactory.createValue(waypoints[i].getAltitude());
			} else {
				values[4] = ValueFactory.createValue(0.0);
			}


			String comment = waypoints[i].getComment();
			if (comment == null) {
				comment = "";
			}
			
			values[5] = ValueFactory.createValue(comment);
			// Catching here lets the loop go on after a bad waypoint, and features added before it
			// are still saved by stopEdition. If startEdition returned null, every call here fails
			// and is logged the same way.
			try {
				addFeature(vea, geom, values);
			} catch (BaseException e) {
				PluginServices.getLogger().error(e);
			} catch (Exception e) {
				PluginServices.getLogger().error(e);
			}
		}
		// The save happens even when some features failed; a save error propagates as a
		// RuntimeException.
		stopEdition(layer);
	}

	public static void addTracks(FLyrVect layer, GPSTrack[] tracks) {
		addRoutes(layer, (GPSRoute[]) tracks);
	}

	/**
	 * Same edit session pattern as addWayPoints, producing one 3D polyline feature per route.
	 */
	public static void addRoutes(FLyrVect layer, GPSRoute[] routes) {
		VectorialEditableAdapter vea = startEdition(layer);
		for (int i = 0; i < routes.length; i++) {
			Value[] values = new Value[routeFieldNames.length];
			
			// The 2D path and the z values are both derived from the same waypoint list, so vertex
			// i of the path pairs with z value i.
			IGeometry geom = ShapeFactory.createPolyline3D(GPSLayerDriver.waypoints2GeneralPathX(routes[i].getWaypoints()),GPSLayerDriver.waypoints2zs(routes[i].getWaypoints()));
			values[0] = ValueFactory.createValue(routes[i].getIdentification());

			// The six bounds columns follow the NaN-to-0.0 rule used for waypoint coordinates.
			if (!Double.isNaN(routes[i].getMaxLongitude())) {
				values[1] = ValueFactory.createValue(routes[i].getMaxLongitude());
			} else {
				values[1] = ValueFactory.createValue(0.0);
			}

			if (!Double.isNaN(routes[i].getMinLongitude())) {
				values[2] = ValueFactory.createValue(routes[i].getMinLongitude());
			} else {
				values[2] = ValueFactory.createValue(0.0);
			}

			if (!Double.isNaN(routes[i].getMaxLatitude())) {
				values[3] = ValueFactory.createValue(routes[i].getMaxLatitude());
			} else {
				values[3] = ValueFactory.createValue(0.0);
			}

			if (!Double.isNaN(routes[i].getMinLatitude())) {
				values[4] = ValueFactory.createValue(routes[i].getMinLatitude());
			} else {
				values[4] = ValueFactory.createValue(0.0);
			}

			if (!Double.isNaN(routes[i].getMaxAltitude())) {
				values[5] = ValueFactory.createValue(routes[i].getMaxAltitude());
			} else {
				values[5] = ValueFactory.createValue(0.0);
			}

			if (!Double.isNaN(routes[i].getMinAltitude())) {
				values[6] = ValueFactory.createValue(routes[i].getMinAltitude());
			} else {
				values[6] = ValueFactory.createValue(0.0);
			}



			// A route without a colour is stored as red, converted to text by color2String for the
			// 16-character colour column.
			if (routes[i].getColor() == null) {
				values[7] = ValueFactory.createValue(StringUtilities.color2String(Color.RED));
			} else {
				values[7] = ValueFactory.createValue(StringUtilities.color2String(routes[i].getColor()));
			}

			String comment = routes[i].getComment();
			if (comment == null) {
				comment = "";
			}
			values[8] = ValueFactory.createValue(comment);
			try {
				addFeature(vea, geom, values);
			} catch (BaseException e) {
				PluginServices.getLogger().error(e);
			} catch (Exception e) {
				PluginServices.getLogger().error(e);
			}
		}
		stopEdition(layer);
	}

	/**
	 * Waypoints, routes and tracks are written into one layer in that order, within a single edit
	 * session and a single save. A null array is skipped. Geometries here are 2D, unlike the 3D
	 * ones in addWayPoints and addRoutes.
	 */
	public static void addMixedFeatures(FLyrVect layer, GPSWaypoint[] waypoints, GPSRoute[] routes, GPSTrack[] tracks) {
		VectorialEditableAdapter vea = startEdition(layer);
		if (waypoints != null) {
			for (int i = 0; i < waypoints.length; i++) {
				Value[] values = new Value[mixedFieldNames.length];
				// Here the point is taken from waypoint2Point2D, not from the raw longitude and
				// latitude used in addWayPoints.
				Point2D p = GPSLayerDriver.waypoint2Point2D(waypoints[i]);
				IGeometry geom = ShapeFactory.createPoint2D(p.getX(), p.getY());
				values[0] = ValueFactory.createValue(waypoints[i].getIdentification());
				String comment = waypoints[i].getComment();
				if (comment == null) {
					comment = "";
				}
				values[1] = ValueFactory.createValue(comment);
				// The type column holds a shared constant Value from GPSLayerDriver, and the same
				// instance is reused for every waypoint row.
				values[2] = GPSLayerDriver.waypointTypeValue;
				try {
					addFeature(vea, geom, values);
				} catch (BaseException e) {
					PluginServices.getLogger().error(e);
				} catch (Exception e) {
					PluginServices.getLogger().error(e);
				}
			}
		}
		if (routes != null) {
			for (int i = 0; i < routes.length; i++) {
				Value[] values = new Value[mixedFieldNames.length];
				IGeometry geom = ShapeFactory.createPolyline2D(GPSLayerDriver.waypoints2GeneralPathX(routes[i].getWaypoints()));
				values[0] = ValueFactory.createValue(routes[i].getIdentification());
				String comment = routes[i].getComment();
				if (comment == null) {
					comment = "";
				}
				values[1] = ValueFactory.createValue(comment);
				values[2] = GPSLayerDriver.routeTypeValue;
				try {
					addFeature(vea, geom, values);
				} catch (BaseException e) {
					PluginServices.getLogger().error(e);
				} catch (Exception e) {
					PluginServices.getLogger().error(e);
				}

			}
		}
		if (tracks != null) {
			for (int i = 0; i < tracks.length; i++) {
				Value[] values = new Value[mixedFieldNames.length];
				IGeometry geom = ShapeFactory.createPolyline2D(GPSLayerDriver.waypoints2GeneralPathX(tracks[i].getWaypoints()));
				values[0] = ValueFactory.createValue(tracks[i].getIdentification());
				String comment = tracks[i].getComment();
				if (comment == null) {
					comment = "";
				}
				values[1] = ValueFactory.createValue(comment);
				values[2] = GPSLayerDriver.trackTypeValue;
				try {
					addFeature(vea, geom, values);
				} catch (BaseException e) {
					PluginServices.getLogger().error(e);
				} catch (Exception e) {
					PluginServices.getLogger().error(e);
				}

			}
		}
		stopEdition(layer);
	}

	/**
	 * Editing is switched on first, and then the layer's source must be a
	 * VectorialEditableAdapter. Null is returned if it is not one, or if setEditing throws; that
	 * error is logged, not rethrown.
	 */
	protected static VectorialEditableAdapter startEdition(FLyrVect lyr) {
		try {
			lyr.setEditing(true);
			if (!(lyr.getSource() instanceof VectorialEditableAdapter)) {
				return null;
			}
			return (VectorialEditableAdapter) lyr.getSource();
		} catch (Exception e) {
			PluginServices.getLogger().error(e);
		}
		return null;
	}

	/**
	 * Writes the pending edits through the adapter's own writer. The definition is rebuilt from
	 * the layer so the writer matches its current fields. Editing is switched off only after a
	 * successful save; on failure it stays on, and the error is logged and thrown to the caller.
	 */
	protected static void stopEdition(FLyrVect lyr) {
		// When the source is not an adapter, nothing is saved and the layer's editing flag is left
		// as it is.
		if (lyr.getSource() instanceof VectorialEditableAdapter) {
			VectorialEditableAdapter vea = (VectorialEditableAdapter) lyr.getSource();
			ISpatialWriter writer = (ISpatialWriter) vea.getWriter();
			try {
				ILayerDefinition lyrDef = EditionUtilities.createLayerDefinition(lyr);

				writer.initialize(lyrDef);
				vea.saveEdits(writer, EditionEvent.GRAPHIC);
				lyr.setEditing(false);
			} catch (BaseException e) {
				PluginServices.getLogger().error(e);
				throw new RuntimeException(e);
			} catch (Exception e) {
				PluginServices.getLogger().error(e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Uses "AddFeature" as the description of the edit.
	 */
	protected static void addFeature(VectorialEditableAdapter layer, IGeometry geom, Value[] values) throws BaseException, Exception {
		addFeature(layer, geom, values, "AddFeature");
	}

	protected static void addFeature(VectorialEditableAdapter layer, IGeometry geom, Value[] values, String comment) throws BaseException, Exception {
		// A fresh FID is taken from the adapter for each feature. The row is added as a GRAPHIC
		// edit event, the same event type stopEdition passes to saveEdits.
		String newFID = layer.getNewFID();
		DefaultFeature df = new DefaultFeature(geom, values, newFID);
		layer.addRow(df, comment, EditionEvent.GRAPHIC);
	}

	/**
	 * Installs the symbol as a single-symbol legend. A null symbol is replaced by a default
	 * FSymbol for the layer's shape type.
	 */
	public static void setLeyend(FLyrVect layer, FSymbol symbol) {
		FSymbol sym = symbol;
		try {
			if (sym == null) {
				sym = new FSymbol(layer.getShapeType());
			}
			SingleSymbolLegend leg = new SingleSymbolLegend(sym);
			leg.useDefaultSymbol(false);
			layer.setLegend(leg);
		} catch (BaseException e) {
			PluginServices.getLogger().error("Error getting default symbol", e);
		}
	}
}
