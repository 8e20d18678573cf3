/*
 * Downloads the waypoints stored on a GPS receiver through gpsbabel and turns its GPX output into
 * waypoint objects. The protocol given at construction selects one of three command lines, which
 * differ only in the input format. The inherited doExecute() runs that command and passes the GPX
 * stream to parseGPX(), which makes one waypoint per wpt element. getWaypoints() returns the list
 * after the task has run.
 */
package org.solvelin.gps.driver.gpsbabel.tasks;

import com.iver.andami.PluginServices;

import java.util.ArrayList;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.dinopolis.gpstool.gpsinput.GPSWaypointImpl;
import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadWaypoints extends GpsBabelDownloader {

	/**
	 * -w restricts gpsbabel to waypoints, which are read over USB and written as GPX to standard
	 * output.
	 */
	private String[] DWNLD_WAYPOINTS_CMD = new String[] { GPSBABEL_BIN, "-w",
			"-i", "garmin", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$
	private String[] DWNLD_WAYPOINTS_CMD_Magellan = new String[] { GPSBABEL_BIN,
			"-w", "-i", "magellan", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$
	private String[] DWNLD_WAYPOINTS_CMD_Delorme = new String[] { GPSBABEL_BIN,
			"-w", "-i", "delbin", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$
	public static String TASK_ID = "DownloadWaypoints"; //$NON-NLS-1$

	public String getID() {

		return TASK_ID;
	}

	private List<GPSWaypoint> waypoints = null;
	private String protocolo;

	public DownloadWaypoints(String protocol) {

		protocolo = protocol;
	}

	/**
	 * Null until parsing starts; if the task was cancelled it holds the waypoints completed so
	 * far.
	 */
	public List<GPSWaypoint> getWaypoints() {

		return waypoints;
	}

	protected String[] getCmd() {
		String[] comando = new String[0];

		// An unknown or null protocol leaves the empty array as the command.
		if ("Garmin USB".equals(protocolo)) {
			comando = DWNLD_WAYPOINTS_CMD;
		} else if ("Magellan".equals(protocolo)) {
			comando = DWNLD_WAYPOINTS_CMD_Magellan;
		} else if ("Delorme".equals(protocolo)) {
			comando = DWNLD_WAYPOINTS_CMD_Delorme;
		}

		return comando;
	}

	protected void parseGPX(XmlPullParser parser) throws XmlPullParserException,
			Exception, CancelledException {

		waypoints = new ArrayList<GPSWaypoint>();
		int mainEvent = parser.next();
		while (mainEvent != XmlPullParser.END_DOCUMENT) {
			if (cancelled) {
				throw new CancelledException(this);
			}
			if ((mainEvent == XmlPullParser.START_TAG)
					&& parser.getName().equals("wpt")) { //$NON-NLS-1$
				// Coordinates come from the wpt attributes; a missing or non-numeric lat or lon
				// throws and fails the download.
				GPSWaypointImpl waypoint = new GPSWaypointImpl();
				waypoint.setLongitude(new Double(parser.getAttributeValue(null,
						"lon"))); //$NON-NLS-1$

				waypoint.setLatitude(new Double(parser.getAttributeValue(null,
						"lat"))); //$NON-NLS-1$

				int wptEvent = parser.next();
				while ((wptEvent != XmlPullParser.END_DOCUMENT)
						&& !(wptEvent == XmlPullParser.END_TAG && parser
								.getName().equals("wpt"))) { //$NON-NLS-1$
					// Unlike the route and track parsers, this one also checks for cancellation
					// inside each waypoint.
					if (cancelled) {
						throw new CancelledException(this);
					}
					if (wptEvent == XmlPullParser.START_TAG) {
						String tagName = parser.getName();

						if (tagName.equals("name")) { //$NON-NLS-1$
							String text = parser.nextText();
							waypoint.setIdentification(text);

						} else if (tagName.equals("cmt")) { //$NON-NLS-1$
							String text = parser.nextText();
							waypoint.setComment(text);

						} else if (tagName.equals("sym")) { //$NON-NLS-1$
							String text = parser.nextText();
							waypoint.setSymbolName(text);

						} else if (tagName.equals("ele")) { //$NON-NLS-1$
							String text = parser.nextText();
							// A bad elevation only logs the line number and leaves the altitude
							// unset. So <ele>x</ele> keeps the waypoint, while lat="x" ends the
							// task.
							try {
								waypoint.setAltitude(new Double(text));
							} catch (NumberFormatException ex) {
								PluginServices
										.getLogger()
										.error(
												"Malformed GPX file at line: " + parser.getLineNumber(), ex); //$NON-NLS-1$
							}
						}
					}
					wptEvent = parser.next();
				}

				waypoints.add(waypoint);
			}
			mainEvent = parser.next();
		}
	}
}
