/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

/**
 * A position on the WGS84 ellipsoid, in degrees (south and west negative).
 */
public class GPSPosition {

	private final double latitude;
	private final double longitude;

	public GPSPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
