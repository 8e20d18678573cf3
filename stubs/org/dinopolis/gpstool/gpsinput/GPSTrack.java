/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

/**
 * A recorded track: a route of the points the receiver passed.
 */
public interface GPSTrack extends GPSRoute {
}
