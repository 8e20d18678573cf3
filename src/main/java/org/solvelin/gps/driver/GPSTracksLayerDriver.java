package org.solvelin.gps.driver;

import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;

import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSTrack;

/**
 * Read only driver that builds a layer of polylines from GPS tracks.
 */
public class GPSTracksLayerDriver extends GPSRoutesLayerDriver
{
  //~ Constructors ***********************************************************************************************************************

/**
 * Creates a new GPS Tracks layer driver.
 *
 * @param tracks The array of GPSTrack objects to query to populate the GIS records (rows).
 * @param symbol The low level representation of the GIS symbology that apply to the geometries of this layer.
 */
  public GPSTracksLayerDriver(GPSTrack[] tracks, FSymbol symbol)
  {
    // Tracks reuse the routes constructor for the field layout, the polylines and the NaN
    // handling. Java checks this array cast at run time against the actual component type of the
    // array.
    super((GPSRoute[]) tracks, symbol);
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
    // Only the name and the shape type are declared here. Everything else comes from the routes
    // driver.
    return "solveLin GPS Tracks layer driver";
  }
}
