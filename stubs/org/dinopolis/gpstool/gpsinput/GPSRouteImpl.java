/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A route held in memory.
 */
public class GPSRouteImpl implements GPSRoute {

	private String identification;
	private String comment;
	private List<GPSWaypoint> waypoints = new ArrayList<GPSWaypoint>();
	private Color color;

	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<GPSWaypoint> getWaypoints() {
		return waypoints;
	}

	public void addWaypoint(GPSWaypoint waypoint) {
		waypoints.add(waypoint);
	}

	/**
	 * The least (max false) or greatest (max true) of one coordinate (0 latitude, 1 longitude, 2
	 * altitude) over the waypoints; NaN when none has it.
	 */
	private double bound(int coordinate, boolean max) {
		double result = Double.NaN;
		for (GPSWaypoint w : waypoints) {
			double v = coordinate == 0 ? w.getLatitude() : coordinate == 1 ? w.getLongitude() : w.getAltitude();
			if (!Double.isNaN(v) && (Double.isNaN(result) || (max ? v > result : v < result)))
				result = v;
		}
		return result;
	}

	public double getMinLatitude() {
		return bound(0, false);
	}

	public double getMaxLatitude() {
		return bound(0, true);
	}

	public double getMinLongitude() {
		return bound(1, false);
	}

	public double getMaxLongitude() {
		return bound(1, true);
	}

	public double getMinAltitude() {
		return bound(2, false);
	}

	public double getMaxAltitude() {
		return bound(2, true);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
