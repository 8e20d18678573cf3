package org.solvelin.gps.driver;

import com.hardcode.gdbms.engine.values.Value;
import com.hardcode.gdbms.engine.values.ValueFactory;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.ShapeFactory;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.rendering.styling.labeling.ILabelingStrategy;

import java.awt.geom.Point2D;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;

/**
 * Read only driver that builds a layer of points from GPS waypoints.
 */
public class GPSWaypointsLayerDriver extends GPSLayerDriver
{
  //~ Constructors ***********************************************************************************************************************

  /**
   * Creates a new GPS Waypoints layer driver.
   *
   * @param waypoints The array of GPSWaypoint objects to query to populate the GIS records (rows).
   * @param symbol The low level representation of the GIS symbology that apply to the geometries of this layer.
   */
  public GPSWaypointsLayerDriver(GPSWaypoint[] waypoints, FSymbol symbol)
  {
    super();

    this.symbol = symbol;

    // The order of these names sets the column index used in values[i][n], and fieldTypes and
    // fieldWidths follow it by position. All three arrays have six entries.
    fieldNames = new String[] {
          ID_FIELD_NAME,
          SYMBOL_NAME_FIELD_NAME,
          LONGITUDE_FIELD_NAME,
          LATITUDE_FIELD_NAME,
          ALTITUDE_FIELD_NAME,
          COMMENT_FIELD_NAME
        };

    // JDBC type codes: 12 = VARCHAR, 8 = DOUBLE
    fieldTypes = new int[] { Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.VARCHAR };

    // Widths pair with fieldNames by index, so the symbol name gets 20 and the comment gets 40.
    fieldWidths = new int[] { 6, 20, 22, 22, 22, 40 };

    // There is one point and one attribute row per waypoint, at the same index. An empty array
    // gives an empty layer.
    geometries = new IGeometry[waypoints.length];
    values = new Value[waypoints.length][];

    for (int i = 0; i < waypoints.length; i++)
    {
      // The spatial part
      Point2D p = GPSLayerDriver.waypoint2Point2D(waypoints[i]);
      // The geometry uses the converted point p. The longitude and latitude columns below store
      // the raw waypoint values.
      geometries[i] = ShapeFactory.createPoint2D(p.getX(), p.getY());

      // The attribute part
      values[i] = new Value[fieldNames.length];
      values[i][0] = ValueFactory.createValue(waypoints[i].getIdentification());

      String symbol_name = waypoints[i].getSymbolName();

      // A missing symbol name becomes an empty string, so the VARCHAR column never holds null.
      if (symbol_name == null)
      {
        symbol_name = "";
      }

      values[i][1] = ValueFactory.createValue(symbol_name);

      // An unknown (NaN) coordinate is stored as 0.0, so the waypoint still gets a full row. It
      // cannot be told apart from a real zero.
      if (!Double.isNaN(waypoints[i].getLongitude()))
      {
        values[i][2] = ValueFactory.createValue(waypoints[i].getLongitude());
      }
      else
      {
        values[i][2] = ValueFactory.createValue(0.0);
      }

      if (!Double.isNaN(waypoints[i].getLatitude()))
      {
        values[i][3] = ValueFactory.createValue(waypoints[i].getLatitude());
      }
      else
      {
        values[i][3] = ValueFactory.createValue(0.0);
      }

      if (!Double.isNaN(waypoints[i].getAltitude()))
      {
        values[i][4] = ValueFactory.createValue(waypoints[i].getAltitude());
      }
      else
      {
        values[i][4] = ValueFactory.createValue(0.0);
      }

      String comment = waypoints[i].getComment();

      // A missing comment becomes an empty string, so the comment column never holds null.
      if (comment == null)
      {
        comment = "";
      }

      values[i][5] = ValueFactory.createValue(comment);
    }
  }

  //~ Methods ****************************************************************************************************************************

  /**
   * Retrieves the type of geometry represented by this class object. DO NOT USE BECAUSE IT IN INTERNAL TO SOLVELIN AND IS NOT DOCUMENTED.
   *
   * @return a numeric representation using class int
   */
  public int getShapeType()
  {
    // Point geometry
    return FShape.POINT;
  }

  /**
   * Retrieves a human-readable representation of the name of this driver.
   *
   * @return An internal String representation of the name
   */
  public String getName()
  {
    return "solveLin GPS waypoint layer driver";
  }

  /**
   * Retrieves the labeling strategy that should be used for this kind of layers. DO NOT USE BECAUSE IT HAS NOT BEEN COMPLETED.
   *
   * @return null until it is defined
   */
  public ILabelingStrategy getDefaultLabelingStrategy()
  {
    // TODO Implement this
    Logger.getLogger(this.getClass()).warn("Labeling strategy not yet created");

    return null;
  }
}
