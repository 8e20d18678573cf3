/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import java.awt.Color;
import java.util.List;

/**
 * A named sequence of waypoints. The bounds are computed from the waypoints (NaN when no waypoint
 * has that coordinate).
 */
public interface GPSRoute {

	public String getIdentification();

	public void setIdentification(String identification);

	public String getComment();

	public void setComment(String comment);

	public List<GPSWaypoint> getWaypoints();

	public void addWaypoint(GPSWaypoint waypoint);

	public double getMinLatitude();

	public double getMaxLatitude();

	public double getMinLongitude();

	public double getMaxLongitude();

	public double getMinAltitude();

	public double getMaxAltitude();

	/**
	 * @return the colour to draw it with, null when none was given.
	 */
	public Color getColor();

	public void setColor(Color color);
}
