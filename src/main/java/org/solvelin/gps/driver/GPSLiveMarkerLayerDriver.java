/*
 * Serves a table of one row and one point that follows the live GPS position. The constructor
 * registers the driver for location, altitude and heading events from the GPSDriver. Each event
 * overwrites its own columns in that row and stamps the date column with the current time as text.
 * finalize removes the three listeners again.
 */
package org.solvelin.gps.driver;

import com.hardcode.gdbms.engine.values.Value;
import com.hardcode.gdbms.engine.values.ValueFactory;
import com.iver.cit.solvelin.fmap.Messages;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.ShapeFactory;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.rendering.styling.labeling.ILabelingStrategy;

import java.sql.Types;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.listeners.AltitudeChangedListener;
import org.solvelin.gps.driver.listeners.HeadingChangedListener;
import org.solvelin.gps.driver.listeners.LocationChangedListener;

public class GPSLiveMarkerLayerDriver extends GPSLayerDriver implements LocationChangedListener, AltitudeChangedListener, HeadingChangedListener {

	private GPSDriver drv;

	/**
	 * Every column starts as the integer 0, and the single geometry slot stays empty until the
	 * first location event arrives.
	 */
	public GPSLiveMarkerLayerDriver(GPSDriver drv, FSymbol symbol) {
		this.symbol = symbol;
		fieldNames = new String[] { Messages.getString("longitude"), Messages.getString("latitude"), Messages.getString("altitude"), Messages.getString("course"),
				Messages.getString("date") };
		fieldTypes = new int[] { Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.VARCHAR };
		fieldWidths = new int[] { 4, 4, 4, 4, 20 };
		geometries = new IGeometry[1];
		// Column indices are 0 longitude, 1 latitude, 2 altitude, 3 course and 4 date; the event
		// handlers below write by these fixed indices.
		values = new Value[1][fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			values[0][i] = ValueFactory.createValue(0);
		}
		drv.addAltitudeListener(this);
		drv.addLocationListener(this);
		drv.addHeadingListener(this);
		this.drv = drv;
	}

	public int getShapeType() {
		return FShape.POINT;
	}

	public String getName() {
		return "solveLin GPS live marker driver";
	}

	public void locationChangedEvent(GPSPosition newPosition, GPSPosition oldPosition) {
		// Only location events replace the geometry, as a 2D point built from longitude and
		// latitude, so altitude never reaches the point.
		geometries[0] = ShapeFactory.createPoint2D(newPosition.getLongitude(), newPosition.getLatitude());

		values[0][0] = ValueFactory.createValue(newPosition.getLongitude());
		values[0][1] = ValueFactory.createValue(newPosition.getLatitude());
		values[0][4] = ValueFactory.createValue(new Date().toString());
	}

	/**
	 * Only the altitude column and the timestamp change, and the other columns keep their last
	 * values.
	 */
	public void altitudeChangedEvent(float newAltitude) {
		values[0][2] = ValueFactory.createValue(newAltitude);
		values[0][4] = ValueFactory.createValue(new Date().toString());
	}

	public void headingChangedEvent(float newHeading) {
		values[0][3] = ValueFactory.createValue(newHeading);
		values[0][4] = ValueFactory.createValue(new Date().toString());
	}

	/**
	 * Unregisters from all three listener lists before the superclass finalizer runs.
	 */
	protected void finalize() throws Throwable {
		drv.removeAltitudeListener(this);
		drv.removeHeadingListener(this);
		drv.removeLocationListener(this);
		super.finalize();
	}

	public ILabelingStrategy getDefaultLabelingStrategy() {
		Logger.getLogger(this.getClass()).warn("Labeling strategy not yet created");
		return null;
	}

}
