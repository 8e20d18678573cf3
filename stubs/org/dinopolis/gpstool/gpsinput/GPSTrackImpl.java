/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

/**
 * A track held in memory.
 */
public class GPSTrackImpl extends GPSRouteImpl implements GPSTrack {
}
