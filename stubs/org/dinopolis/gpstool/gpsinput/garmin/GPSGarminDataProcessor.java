/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput.garmin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSGeneralDataProcessor;
import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSRouteImpl;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSTrackImpl;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.dinopolis.gpstool.gpsinput.GPSWaypointImpl;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Garmin receiver whose memory arrives as a GPX document on the device stream when the device
 * is opened: waypoints (wpt), routes (rte/rtept) and tracks (trk/trkseg/trkpt). Downloads answer
 * from that memory; uploads merge into it (an item with the name of one in memory replaces it) and
 * write the whole memory back to the device as a GPX document. It reports no live position.
 */
public class GPSGarminDataProcessor extends GPSGeneralDataProcessor {

	private static final Logger logger = Logger.getLogger(GPSGarminDataProcessor.class);
	private static final String GPX = "http://www.topografix.com/GPX/1/1";
	/** how long open() waits for the document */
	private static final long OPEN_TIMEOUT = 15000;

	private boolean open;
	private String creator;
	private List<GPSWaypoint> waypoints = new ArrayList<GPSWaypoint>();
	private List<GPSRoute> routes = new ArrayList<GPSRoute>();
	private List<GPSTrack> tracks = new ArrayList<GPSTrack>();

	/**
	 * In this stub, open() reads the receiver's whole memory as one GPX text document from the
	 * device stream, and closes the device if that document has not ended within OPEN_TIMEOUT. The
	 * library's Garmin processor instead exchanges binary Garmin protocol packets with the
	 * receiver over the serial link.
	 */
	public synchronized void open() throws GPSException {
		if (gps_device == null)
			throw new GPSException("no GPS device set");
		gps_device.open();
		// a device that sends nothing is closed after a while, which ends the reading
		Timer watchdog = new Timer("Garmin open", true);
		watchdog.schedule(new TimerTask() {
			public void run() {
				try {
					gps_device.close();
				} catch (GPSException e) {
					// nothing more to do
				}
			}
		}, OPEN_TIMEOUT);
		try {
			readMemory(readDocument(gps_device.getInputStream()));
			open = true;
		} catch (IOException e) {
			gps_device.close();
			throw new GPSException("no GPX document from the Garmin device: " + e.getMessage(), e);
		} catch (XmlPullParserException e) {
			gps_device.close();
			throw new GPSException("the Garmin device sent no valid GPX document: " + e.getMessage(), e);
		} finally {
			watchdog.cancel();
		}
		logger.debug("memory read: " + waypoints.size() + " waypoints, " + routes.size() + " routes, "
				+ tracks.size() + " tracks");
	}

	public synchronized void close() throws GPSException {
		open = false;
		stopSendPositionPeriodically();
		if (gps_device != null)
			gps_device.close();
	}

	/**
	 * @return the bytes read up to "</gpx>" included.
	 */
	private byte[] readDocument(InputStream in) throws IOException {
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		String tail = "";
		while (true) {
			int n = in.read(buffer);
			if (n < 0)
				throw new IOException("the stream ended (or sent nothing for a while) before </gpx>");
			char[] chars = new char[n];
			for (int i = 0; i < n; i++)
				chars[i] = (char) (buffer[i] & 0xff);
			fireRawDataReceived(chars, 0, n);
			tail = tail + new String(chars);
			int end = tail.indexOf("</gpx>");
			if (end >= 0) {
				doc.write(buffer, 0, n - (tail.length() - end - 6));
				return doc.toByteArray();
			}
			doc.write(buffer, 0, n);
			tail = tail.substring(Math.max(0, tail.length() - 5));
		}
	}

	private void readMemory(byte[] document) throws XmlPullParserException, IOException {
		XmlPullParser p = new KXmlParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new ByteArrayInputStream(document), null);
		List<GPSWaypoint> newWaypoints = new ArrayList<GPSWaypoint>();
		List<GPSRoute> newRoutes = new ArrayList<GPSRoute>();
		List<GPSTrack> newTracks = new ArrayList<GPSTrack>();
		GPSRoute current = null; // the rte or trk being read
		for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			if (event == XmlPullParser.END_TAG && p.getDepth() == 2)
				current = null;
			if (event != XmlPullParser.START_TAG)
				continue;
			String name = p.getName();
			if ("gpx".equals(name) && p.getDepth() == 1)
				creator = p.getAttributeValue(null, "creator");
			else if ("wpt".equals(name))
				newWaypoints.add(readPoint(p));
			else if ("rte".equals(name))
				newRoutes.add(current = new GPSRouteImpl());
			else if ("trk".equals(name)) {
				GPSTrack track = new GPSTrackImpl();
				newTracks.add(track);
				current = track;
			} else if (current != null && ("rtept".equals(name) || "trkpt".equals(name)))
				current.addWaypoint(readPoint(p));
			else if (current != null && p.getDepth() == 3 && "name".equals(name))
				current.setIdentification(p.nextText().trim());
			else if (current != null && p.getDepth() == 3 && "cmt".equals(name))
				current.setComment(p.nextText().trim());
		}
		waypoints = newWaypoints;
		routes = newRoutes;
		tracks = newTracks;
	}

	/**
	 * Reads a wpt, rtept or trkpt element (the parser is on its start tag).
	 */
	private static GPSWaypoint readPoint(XmlPullParser p) throws XmlPullParserException, IOException {
		GPSWaypoint w = new GPSWaypointImpl();
		w.setLatitude(number(p.getAttributeValue(null, "lat")));
		w.setLongitude(number(p.getAttributeValue(null, "lon")));
		int depth = p.getDepth();
		for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			if (event == XmlPullParser.END_TAG && p.getDepth() == depth)
				break;
			if (event != XmlPullParser.START_TAG || p.getDepth() != depth + 1)
				continue;
			String name = p.getName();
			if ("ele".equals(name))
				w.setAltitude(number(p.nextText()));
			else if ("name".equals(name))
				w.setIdentification(p.nextText().trim());
			else if ("cmt".equals(name))
				w.setComment(p.nextText().trim());
			else if ("sym".equals(name))
				w.setSymbolName(p.nextText().trim());
		}
		return w;
	}

	private static double number(String text) {
		try {
			return text == null ? Double.NaN : Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private void checkOpen() throws GPSException {
		if (!open)
			throw new GPSException("the Garmin device is not open");
	}

	/**
	 * Hands out a copy of items, telling the progress listeners under id.
	 */
	private <T> List<T> download(String id, List<T> items) throws GPSException {
		checkOpen();
		List<T> result = new ArrayList<T>();
		fireProgressStart(id, 0, items.size());
		for (T item : items) {
			result.add(item);
			fireProgress(id, result.size());
		}
		fireProgressEnd(id);
		return result;
	}

	/**
	 * @return memory with items merged in: an item with the name of one in memory replaces it,
	 *         the others are added.
	 */
	private static <T> List<T> merge(List<T> memory, List<? extends T> items) {
		List<T> result = new ArrayList<T>(memory);
		for (T item : items) {
			String name = item instanceof GPSWaypoint ? ((GPSWaypoint) item).getIdentification()
					: ((GPSRoute) item).getIdentification();
			int index = -1;
			for (int i = 0; name != null && i < result.size() && index < 0; i++) {
				T old = result.get(i);
				if (name.equals(old instanceof GPSWaypoint ? ((GPSWaypoint) old).getIdentification()
						: ((GPSRoute) old).getIdentification()))
					index = i;
			}
			if (index >= 0)
				result.set(index, item);
			else
				result.add(item);
		}
		return result;
	}

	/**
	 * Downloads here answer from the copy read at open(), so changes made on the receiver after
	 * that are not seen. The library requests each transfer from the receiver when it is called.
	 */
	public synchronized List<GPSWaypoint> getWaypoints() throws GPSException {
		return download("getwaypoints", waypoints);
	}

	public synchronized List<GPSRoute> getRoutes() throws GPSException {
		return download("getroutes", routes);
	}

	public synchronized List<GPSTrack> getTracks() throws GPSException {
		return download("gettracks", tracks);
	}

	public synchronized void setWaypoints(List<GPSWaypoint> newWaypoints) throws GPSException {
		checkOpen();
		List<GPSWaypoint> memory = merge(waypoints, newWaypoints);
		writeMemory("setwaypoints", memory, routes, tracks);
		waypoints = memory;
	}

	public synchronized void setRoutes(List<GPSRoute> newRoutes) throws GPSException {
		checkOpen();
		List<GPSRoute> memory = merge(routes, newRoutes);
		writeMemory("setroutes", waypoints, memory, tracks);
		routes = memory;
	}

	public synchronized void setTracks(List<GPSTrack> newTracks) throws GPSException {
		checkOpen();
		List<GPSTrack> memory = merge(tracks, newTracks);
		writeMemory("settracks", waypoints, routes, memory);
		tracks = memory;
	}

	/**
	 * Writes the memory to the device as a GPX 1.1 document, telling the progress listeners under
	 * id (one step a waypoint, route or track).
	 */
	private void writeMemory(String id, List<GPSWaypoint> wpts, List<GPSRoute> rtes, List<GPSTrack> trks)
			throws GPSException {
		int step = 0;
		fireProgressStart(id, 0, wpts.size() + rtes.size() + trks.size());
		try {
			OutputStream out = gps_device.getOutputStream();
			KXmlSerializer s = new KXmlSerializer();
			s.setOutput(out, "UTF-8");
			s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			s.startDocument("UTF-8", null);
			s.setPrefix("", GPX);
			s.startTag(GPX, "gpx");
			s.attribute(null, "version", "1.1");
			s.attribute(null, "creator", creator != null ? creator : "Garmin");
			for (GPSWaypoint w : wpts) {
				writePoint(s, "wpt", w);
				fireProgress(id, ++step);
			}
			for (GPSRoute r : rtes) {
				s.startTag(GPX, "rte");
				writeNameAndComment(s, r.getIdentification(), r.getComment());
				for (GPSWaypoint w : r.getWaypoints())
					writePoint(s, "rtept", w);
				s.endTag(GPX, "rte");
				fireProgress(id, ++step);
			}
			for (GPSTrack t : trks) {
				s.startTag(GPX, "trk");
				writeNameAndComment(s, t.getIdentification(), t.getComment());
				s.startTag(GPX, "trkseg");
				for (GPSWaypoint w : t.getWaypoints())
					writePoint(s, "trkpt", w);
				s.endTag(GPX, "trkseg");
				s.endTag(GPX, "trk");
				fireProgress(id, ++step);
			}
			s.endTag(GPX, "gpx");
			s.endDocument();
			out.write('\n');
			out.flush();
		} catch (IOException e) {
			throw new GPSException("cannot write to the Garmin device: " + e.getMessage(), e);
		} finally {
			fireProgressEnd(id);
		}
	}

	private static void writePoint(KXmlSerializer s, String tag, GPSWaypoint w) throws IOException {
		s.startTag(GPX, tag);
		s.attribute(null, "lat", BigDecimal.valueOf(w.getLatitude()).toPlainString());
		s.attribute(null, "lon", BigDecimal.valueOf(w.getLongitude()).toPlainString());
		if (!Double.isNaN(w.getAltitude()))
			s.startTag(GPX, "ele").text(BigDecimal.valueOf(w.getAltitude()).toPlainString()).endTag(GPX, "ele");
		writeNameAndComment(s, w.getIdentification(), w.getComment());
		if (w.getSymbolName() != null)
			s.startTag(GPX, "sym").text(w.getSymbolName()).endTag(GPX, "sym");
		s.endTag(GPX, tag);
	}

	private static void writeNameAndComment(KXmlSerializer s, String name, String comment) throws IOException {
		if (name != null)
			s.startTag(GPX, "name").text(name).endTag(GPX, "name");
		if (comment != null)
			s.startTag(GPX, "cmt").text(comment).endTag(GPX, "cmt");
	}

	/**
	 * @return the receiver (the creator of its document) and what its memory holds.
	 */
	public synchronized String[] getGPSInfo() throws GPSException {
		checkOpen();
		return new String[] { creator != null && creator.length() > 0 ? creator : "Garmin",
				waypoints.size() + " waypoints", routes.size() + " routes (" + points(routes) + " points)",
				tracks.size() + " tracks (" + points(tracks) + " points)" };
	}

	private static int points(List<? extends GPSRoute> list) {
		int n = 0;
		for (GPSRoute r : list)
			n += r.getWaypoints().size();
		return n;
	}

	/**
	 * @return the map page of the receiver's screen, drawn from its memory.
	 */
	public synchronized BufferedImage getScreenShot() throws GPSException {
		checkOpen();
		fireProgressStart("getscreenshot", 0, 1);
		BufferedImage image = new GarminDisplayData(waypoints, routes, tracks).getImage();
		fireProgress("getscreenshot", 1);
		fireProgressEnd("getscreenshot");
		return image;
	}
}
