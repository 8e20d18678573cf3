/*
 * Downloads the tracks stored on a GPS receiver through gpsbabel and turns its GPX output into
 * track objects. The protocol given at construction picks one of three command lines, which differ
 * only in gpsbabel's input format. The inherited doExecute() runs that command and passes the GPX
 * stream to parseGPX(), which builds one track per trk element with parseTrack(). getTracks()
 * returns the result after the task has run.
 */
package org.solvelin.gps.driver.gpsbabel.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSTrackImpl;
import org.dinopolis.gpstool.gpsinput.GPSWaypointImpl;
import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadTracks extends GpsBabelDownloader {

	/**
	 * -t restricts gpsbabel to tracks; the rest matches the other downloaders' commands, with USB
	 * input and GPX written to standard output.
	 */
	private String[] DWNLD_TRACKS_CMD = new String[] {GPSBABEL_BIN, "-t", "-i", "garmin", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	private String[] DWNLD_TRACKS_CMD_Magellan = new String[] {GPSBABEL_BIN, "-t", "-i", "magellan", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	private String[] DWNLD_TRACKS_CMD_Delorme = new String[] {GPSBABEL_BIN, "-t", "-i", "delbin", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	public static String TASK_ID = "DownloadTracks"; //$NON-NLS-1$

	private List<GPSTrack> tracks = null;
	private String protocolo;

	public DownloadTracks(String protocol) {

		protocolo = protocol;
	}

	public String getID() {

		return TASK_ID;
	}

	/**
	 * Null until parsing starts; after a cancellation it holds the tracks completed so far.
	 */
	public List<GPSTrack> getTracks() {

		return tracks;
	}

	protected String[] getCmd() {
		// An unknown or null protocol leaves the empty array as the command.
		String[] comando = new String[0];

		if ("Garmin USB".equals(protocolo)) {
			comando = DWNLD_TRACKS_CMD;
		} else if ("Magellan".equals(protocolo)) {
			comando = DWNLD_TRACKS_CMD_Magellan;
		} else if ("Delorme".equals(protocolo)) {
			comando = DWNLD_TRACKS_CMD_Delorme;
		}

		return comando;
	}

	/**
	 * Walks three levels, trk, trkseg and trkpt, and appends the points of every segment to the
	 * same track, so segment breaks are lost. For example, two segments of three and two points
	 * give one track of five waypoints.
	 */
	protected GPSTrackImpl parseTrack(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		GPSTrackImpl track = new GPSTrackImpl();
		int event = parser.next();
		while ((event != XmlPullParser.END_DOCUMENT)
				&& !(event == XmlPullParser.END_TAG && parser.getName().equals(
						"trk"))) { //$NON-NLS-1$
			if (event == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				// A name met inside a segment is passed over by the inner loops, so only the
				// track-level name sets identification and comment.
				if (tagName.equals("name")) { //$NON-NLS-1$
					String name = parser.nextText();
					track.setIdentification(name);
					track.setComment(name);
				} else if (tagName.equals("trkseg")) { //$NON-NLS-1$
					event = parser.next();
					while ((event != XmlPullParser.END_DOCUMENT)
							&& !(event == XmlPullParser.END_TAG && parser
									.getName().equals("trkseg"))) { //$NON-NLS-1$
						if (event == XmlPullParser.START_TAG) {
							tagName = parser.getName();
							if (parser.getName().equals("trkpt")) { //$NON-NLS-1$
								GPSWaypointImpl waypoint = new GPSWaypointImpl();
								// A missing or non-numeric lat or lon throws from the Double
								// constructor and fails the download; an ele child sets the
								// altitude.
								waypoint.setLongitude(new Double(parser
										.getAttributeValue(null, "lon"))); //$NON-NLS-1$
								waypoint.setLatitude(new Double(parser
										.getAttributeValue(null, "lat"))); //$NON-NLS-1$
								event = parser.next();
								while ((event != XmlPullParser.END_DOCUMENT)
										&& !(event == XmlPullParser.END_TAG && parser
												.getName().equals("trkpt"))) { //$NON-NLS-1$
									if (event == XmlPullParser.START_TAG) {
										if (parser.getName().equals("ele")) { //$NON-NLS-1$
											waypoint
													.setAltitude(new Double(
															parser.nextText()));
										}
									}
									event = parser.next();
								}
								track.addWaypoint(waypoint);
							}
						}
						event = parser.next();
					}
				}
			}
			event = parser.next();
		}
		return track;
	}

	protected void parseGPX(XmlPullParser parser) throws XmlPullParserException,
			Exception, CancelledException {

		tracks = new ArrayList<GPSTrack>();
		int mainEvent = parser.next();
		// Cancellation is checked per top-level event only, so a track that is being parsed is
		// finished first, however many points it has.
		while (mainEvent != XmlPullParser.END_DOCUMENT) {
			if (cancelled) {
				throw new CancelledException(this);
			}
			if ((mainEvent == XmlPullParser.START_TAG)
					&& parser.getName().equals("trk")) { //$NON-NLS-1$
				GPSTrackImpl track = parseTrack(parser);
				tracks.add(track);
			}
			mainEvent = parser.next();
		}
	}

}
