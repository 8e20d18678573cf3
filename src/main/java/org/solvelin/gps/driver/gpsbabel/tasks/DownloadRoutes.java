/*
 * Downloads the routes stored on a GPS receiver through gpsbabel and turns its GPX output into
 * route objects. The protocol given at construction selects one of three command lines, which
 * differ only in gpsbabel's input format. The inherited doExecute() runs that command and hands
 * the GPX stream to parseGPX(), which builds one route per rte element with parseRoute(). The
 * result is read with getRoutes() after the task has run.
 */
package org.solvelin.gps.driver.gpsbabel.tasks;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSRouteImpl;
import org.dinopolis.gpstool.gpsinput.GPSWaypointImpl;
import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadRoutes extends GpsBabelDownloader {

	/**
	 * Each command asks for routes only (-r), reads from the USB port and writes GPX to standard
	 * output (-F -), which is the stream the base class parses.
	 */
	private String[] DWNLD_ROUTES_CMD = new String[] {GPSBABEL_BIN, "-r", "-i", "garmin", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	private String[] DWNLD_ROUTES_CMD_Magellan = new String[] {GPSBABEL_BIN, "-r", "-i", "magellan", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	private String[] DWNLD_ROUTES_CMD_Delorme = new String[] {GPSBABEL_BIN, "-r", "-i", "delbin", "-f", "usb:", "-o", "gpx", "-F", "-" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	public static String TASK_ID = "DownloadRoutes"; //$NON-NLS-1$
		
	private List<GPSRoute> routes = null;
	private String protocolo;
	
	public DownloadRoutes(String protocol){
		
		protocolo = protocol;
	}
	
	public String getID() {

		return TASK_ID;
	}

	/**
	 * Null until parsing starts; after a cancellation it holds the routes completed so far.
	 */
	public List<GPSRoute> getRoutes(){
		
		return routes;
	}
	
	/**
	 * Called with the parser on an rte start tag, it consumes events up to the matching end tag,
	 * so the caller's next() resumes after the route. Inside an rtept only ele is read, so a
	 * point's own name never overwrites the route name.
	 */
	protected GPSRouteImpl parseRoute(XmlPullParser parser) throws XmlPullParserException, IOException{

		GPSRouteImpl route = new GPSRouteImpl();
		route.setColor(Color.red);
		int event = parser.next();
		
		while ((event != XmlPullParser.END_DOCUMENT) && !(event == XmlPullParser.END_TAG && parser.getName().equals("rte"))){ //$NON-NLS-1$
			if (event == XmlPullParser.START_TAG){
				String tagName = parser.getName();
				if (tagName.equals("name")){ //$NON-NLS-1$
					String name = parser.nextText();
					route.setIdentification(name);
					route.setComment(name);
				} else if (tagName.equals("rtept")){ //$NON-NLS-1$
					GPSWaypointImpl waypoint = new GPSWaypointImpl();
					// A missing or non-numeric lat or lon makes the Double constructor throw,
					// which fails the whole download. For example, lat="1.5" lon="2.0" with an ele
					// of 10 yields longitude 2.0, latitude 1.5 and altitude 10.
					waypoint.setLongitude(new Double(parser.getAttributeValue(null, "lon"))); //$NON-NLS-1$
					waypoint.setLatitude(new Double(parser.getAttributeValue(null, "lat"))); //$NON-NLS-1$
					event = parser.next();
					while ((event != XmlPullParser.END_DOCUMENT) && !(event == XmlPullParser.END_TAG && parser.getName().equals("rtept"))){ //$NON-NLS-1$
						if (event == XmlPullParser.START_TAG){
							if (parser.getName().equals("ele")){ //$NON-NLS-1$
								waypoint.setAltitude(new Double(parser.nextText()));								
							}
						}
						event = parser.next();
					}
					route.addWaypoint(waypoint);
				}
			}
			event = parser.next();
		}	
		return route;
	}
	
	protected void parseGPX(XmlPullParser parser) throws XmlPullParserException,
			Exception, CancelledException {

		routes = new ArrayList<GPSRoute>();
		int mainEvent = parser.next();
		while (mainEvent != XmlPullParser.END_DOCUMENT) {
			// Cancellation is checked once per top-level event, not inside parseRoute(), so a
			// route already started is finished before the task stops.
			if (cancelled) {
				throw new CancelledException(this);
			}
			if ((mainEvent == XmlPullParser.START_TAG)
					&& parser.getName().equals("rte")) { //$NON-NLS-1$
				GPSRouteImpl route = parseRoute(parser);
				routes.add(route);
			}
			mainEvent = parser.next();
		}
	}

	protected String[] getCmd() {
		// An unknown or null protocol leaves this empty array as the command.
		String[] comando = new String[0];
		
		if ("Garmin USB".equals(protocolo)){
			comando = DWNLD_ROUTES_CMD;
		}else if ("Magellan".equals(protocolo)){
			comando = DWNLD_ROUTES_CMD_Magellan;
		}else if ("Delorme".equals(protocolo)){
			comando = DWNLD_ROUTES_CMD_Delorme;
		}

		return comando;
	}
}
