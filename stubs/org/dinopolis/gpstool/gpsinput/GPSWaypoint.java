/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

/**
 * A named point: latitude and longitude in degrees, altitude in metres (NaN when unknown).
 */
public interface GPSWaypoint {

	public double getLatitude();

	public void setLatitude(double latitude);

	public double getLongitude();

	public void setLongitude(double longitude);

	public double getAltitude();

	public void setAltitude(double altitude);

	public String getIdentification();

	public void setIdentification(String identification);

	public String getComment();

	public void setComment(String comment);

	public String getSymbolName();

	public void setSymbolName(String symbolName);
}
