package org.solvelin.gps.driver;

import com.hardcode.gdbms.engine.values.Value;
import com.hardcode.gdbms.engine.values.ValueFactory;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.ShapeFactory;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.rendering.styling.labeling.ILabelingStrategy;
import com.iver.utiles.StringUtilities;

import java.sql.Types;

import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSRoute;

/**
 * Read only driver that builds a layer of polylines from GPS routes.
 */
public class GPSRoutesLayerDriver extends GPSLayerDriver
{
  //~ Constructors ***********************************************************************************************************************

  /**
   * Creates a new GPS Routes layer driver.
   *
   * @param routes The array of GPSRoute objects to query to populate the GIS records (rows).
   * @param symbol The low level representation of the GIS symbology that apply to the geometries of this layer.
   */
  public GPSRoutesLayerDriver(GPSRoute[] routes, FSymbol symbol)
  {
    super();

    this.symbol = symbol;

    // The order of these names sets the column index used in values[i][n], and fieldTypes and
    // fieldWidths are matched to it by position. All three arrays need the same length, nine here.
    fieldNames = new String[] {
          ID_FIELD_NAME,
          MAX_LONGITUDE_FIELD_NAME,
          MIN_LONGITUDE_FIELD_NAME,
          MAX_LATITUDE_FIELD_NAME,
          MIN_LATITUDE_FIELD_NAME,
          MAX_ALTITUDE_FIELD_NAME,
          MIN_ALTITUDE_FIELD_NAME,
          COLOR_FIELD_NAME,
          COMMENT_FIELD_NAME
        };

    // JDBC type codes: 12 = VARCHAR, 8 = DOUBLE
    fieldTypes = new int[] { Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.VARCHAR, Types.VARCHAR };

    // Widths pair with fieldNames by index, so the 16 is the color column and the 40 is the
    // comment column.
    fieldWidths = new int[] { 6, 22, 22, 22, 22, 22, 22, 16, 40 };

    // There is one geometry and one attribute row per route, at the same index. An empty routes
    // array gives an empty layer.
    geometries = new IGeometry[routes.length];
    values = new Value[routes.length][];

    for (int i = 0; i < routes.length; i++)
    {
      // The spatial part
      geometries[i] = ShapeFactory.createPolyline2D(GPSLayerDriver.waypoints2GeneralPathX(routes[i].getWaypoints()));

      // The attribute part
      values[i] = new Value[fieldNames.length];
      values[i][0] = ValueFactory.createValue(routes[i].getIdentification());

      // A NaN bound means the value is unknown. It is stored as 0.0 so the DOUBLE column always
      // holds a number, which makes it look the same as a real zero.
      if (!Double.isNaN(routes[i].getMaxLongitude()))
      {
        values[i][1] = ValueFactory.createValue(routes[i].getMaxLongitude());
      }
      else // represent unknown values by using 0
      {
        values[i][1] = ValueFactory.createValue(0.0);
      }

      if (!Double.isNaN(routes[i].getMinLongitude()))
      {
        values[i][2] = ValueFactory.createValue(routes[i].getMinLongitude());
      }
      else
      {
        values[i][2] = ValueFactory.createValue(0.0);
      }

      if (!Double.isNaN(routes[i].getMaxLatitude()))
      {
        values[i][3] = ValueFactory.createValue(routes[i].getMaxLatitude());
      }
      else
      {
        values[i][3] = ValueFactory.createValue(0.0);
      }

      if (!Double.isNaN(routes[i].getMinLatitude()))
      {
        values[i][4] = ValueFactory.createValue(routes[i].getMinLatitude());
      }
      else
      {
        values[i][4] = ValueFactory.createValue(0.0);
      }

      if (!Double.isNaN(routes[i].getMaxAltitude()))
      {
        values[i][5] = ValueFactory.createValue(routes[i].getMaxAltitude());
      }
      else
      {
        values[i][5] = ValueFactory.createValue(0.0);
      }

      if (!Double.isNaN(routes[i].getMinAltitude()))
      {
        values[i][6] = ValueFactory.createValue(routes[i].getMinAltitude());
      }
      else
      {
        values[i][6] = ValueFactory.createValue(0.0);
      }

      // The color is kept as its string form, to fit the VARCHAR column of width 16.
      values[i][7] = ValueFactory.createValue(StringUtilities.color2String(routes[i].getColor()));

      String comment = routes[i].getComment();

      // A missing comment becomes an empty string, so the comment column never holds null.
      if (comment == null)
      {
        comment = "";
      }

      values[i][8] = ValueFactory.createValue(comment);
    } // for
  }

  //~ Methods ****************************************************************************************************************************

  /**
   * Retrieves the type of geometry represented by this class object. DO NOT USE BECAUSE IT IN INTERNAL TO SOLVELIN AND IS NOT DOCUMENTED.
   *
   * @return a numeric representation using class int
   */
  public int getShapeType()
  {
    // Line geometry
    return FShape.LINE;
  }

  /**
   * Retrieves a human-readable representation of the name of this driver.
   *
   * @return An internal String representation of the name
   */
  public String getName()
  {
    return "solveLin GPS Routes layer driver";
  }

  /** Retrieves the labeling strategy that should be used for this kind of layers. DO NOT USE BECAUSE IT HAS NOT BEEN COMPLETED.
   * @return null until it is defined
   */
  public ILabelingStrategy getDefaultLabelingStrategy()
  {
    // TODO Implement this
    Logger.getLogger(this.getClass()).warn("Labeling strategy not yet created");

    return null;
  }
}
