/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput.nmea;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSGeneralDataProcessor;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.dinopolis.gpstool.gpsinput.SatelliteInfo;

/**
 * Reads NMEA 0183 sentences from the device on its own thread and reports GGA (position,
 * altitude, number of satellites used), RMC (position, speed in km/h, heading in degrees) and GSV
 * (the satellites in view, once the group of sentences is complete). Sentences with a wrong
 * checksum are dropped. An NMEA receiver has no memory, device info or screen to transfer.
 */
public class GPSNmeaDataProcessor extends GPSGeneralDataProcessor implements Runnable {

	private static final Logger logger = Logger.getLogger(GPSNmeaDataProcessor.class);
	private static final double KNOTS_TO_KMH = 1.852;

	protected volatile InputStream in;
	private volatile Thread reader;
	/** the GSV group being read and the last complete ones, by talker */
	private final Map<String, List<SatelliteInfo>> satellitesRead = new LinkedHashMap<String, List<SatelliteInfo>>();
	private final Map<String, List<SatelliteInfo>> satellitesInView = new LinkedHashMap<String, List<SatelliteInfo>>();
	private final Map<String, Integer> gsvNext = new LinkedHashMap<String, Integer>();

	public void open() throws GPSException {
		if (gps_device == null)
			throw new GPSException("no GPS device set");
		gps_device.open();
		try {
			in = gps_device.getInputStream();
		} catch (IOException e) {
			gps_device.close();
			throw new GPSException("cannot read the GPS device: " + e.getMessage(), e);
		}
		Thread t = new Thread(this, "NMEA reader");
		t.setDaemon(true);
		reader = t;
		t.start();
	}

	public void close() throws GPSException {
		Thread t = reader;
		stopSendPositionPeriodically();
		synchronized (this) {
			reader = null;
			if (t != null)
				t.interrupt();
			if (gps_device != null)
				gps_device.close();
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * @return whether the calling thread is the reader of the open processor.
	 */
	protected boolean isReading() {
		return reader == Thread.currentThread();
	}

	/**
	 * Reads lines until the processor is closed or the stream ends.
	 */
	public void run() {
		StringBuilder line = new StringBuilder();
		byte[] buffer = new byte[512];
		try {
			while (isReading()) {
				int n = in.read(buffer);
				if (n < 0) {
					if (isReading() && restartAtEnd())
						continue;
					break;
				}
				char[] chars = new char[n];
				for (int i = 0; i < n; i++)
					chars[i] = (char) (buffer[i] & 0xff);
				fireRawDataReceived(chars, 0, n);
				for (char c : chars) {
					if (c == '\r' || c == '\n') {
						if (line.length() > 0)
							processLine(line.toString());
						line.setLength(0);
					} else if (line.length() < 1024) {
						line.append(c);
					}
				}
			}
		} catch (IOException e) {
			if (isReading())
				logger.error("reading the GPS device failed", e);
		} catch (InterruptedException e) {
			// closed
		}
	}

	/**
	 * Called when the stream has ended.
	 *
	 * @return whether reading goes on (from in); here it does not.
	 */
	protected boolean restartAtEnd() throws IOException, InterruptedException {
		return false;
	}

	private void processLine(String line) throws InterruptedException {
		NMEA0183Sentence sentence = new NMEA0183Sentence(line);
		if (sentence.isValid())
			processSentence(sentence);
		else
			logger.warn("sentence dropped (not NMEA or wrong checksum): " + line);
	}

	/**
	 * Reports what a valid sentence tells.
	 */
	protected void processSentence(NMEA0183Sentence s) throws InterruptedException {
		String id = s.getSentenceId();
		if ("GGA".equals(id)) {
			// 1 time, 2-5 position, 6 fix quality (0 no fix), 7 satellites used, 8 HDOP, 9 altitude
			double satellites = number(s.getField(7));
			if (!Double.isNaN(satellites))
				fireGPSDataChanged("number_satellites", null, Integer.valueOf((int) satellites));
			if (number(s.getField(6)) > 0) {
				reportPosition(s, 2);
				double altitude = number(s.getField(9));
				if (!Double.isNaN(altitude))
					fireGPSDataChanged("altitude", null, Float.valueOf((float) altitude));
			}
		} else if ("RMC".equals(id)) {
			// 1 time, 2 status (A valid), 3-6 position, 7 speed in knots, 8 course in degrees
			if ("A".equals(s.getField(2))) {
				reportPosition(s, 3);
				double speed = number(s.getField(7));
				if (!Double.isNaN(speed))
					fireGPSDataChanged("speed", null, Float.valueOf((float) (speed * KNOTS_TO_KMH)));
				double course = number(s.getField(8));
				if (!Double.isNaN(course))
					fireGPSDataChanged("heading", null, Float.valueOf((float) course));
			}
		} else if ("GSV".equals(id)) {
			processGSV(s);
		}
	}

	/**
	 * GSV: 1 number of sentences of the group, 2 this sentence's number, 3 satellites in view,
	 * then per satellite its id, elevation, azimuth and SNR.
	 */
	private void processGSV(NMEA0183Sentence s) {
		String talker = s.getTalkerId();
		int count = (int) number(s.getField(1));
		int index = (int) number(s.getField(2));
		List<SatelliteInfo> group = satellitesRead.remove(talker);
		if (index == 1)
			group = new ArrayList<SatelliteInfo>();
		else if (group == null || index != gsvNext.get(talker))
			return; // a sentence of the group was lost: wait for the next group
		for (int i = 4; i + 3 < s.getFieldCount(); i += 4) {
			int prn = (int) number(s.getField(i));
			if (prn > 0)
				group.add(new SatelliteInfo(prn, whole(s.getField(i + 1)), whole(s.getField(i + 2)),
						whole(s.getField(i + 3))));
		}
		if (index < count) {
			satellitesRead.put(talker, group);
			gsvNext.put(talker, index + 1);
			return;
		}
		satellitesInView.put(talker, group);
		List<SatelliteInfo> all = new ArrayList<SatelliteInfo>();
		for (List<SatelliteInfo> l : satellitesInView.values())
			all.addAll(l);
		fireGPSDataChanged("satellite_info", null, all.toArray(new SatelliteInfo[all.size()]));
	}

	/**
	 * Reports the position in fields first (latitude ddmm.mm), first+1 (N/S), first+2 (longitude
	 * dddmm.mm) and first+3 (E/W) when it differs from the last one.
	 */
	private void reportPosition(NMEA0183Sentence s, int first) {
		double lat = degrees(s.getField(first), s.getField(first + 1), "S");
		double lon = degrees(s.getField(first + 2), s.getField(first + 3), "W");
		if (Double.isNaN(lat) || Double.isNaN(lon))
			return;
		GPSPosition last = getGPSPosition();
		if (last == null || last.getLatitude() != lat || last.getLongitude() != lon)
			changePosition(new GPSPosition(lat, lon));
	}

	private static double degrees(String value, String hemisphere, String negative) {
		double v = number(value);
		double deg = Math.floor(v / 100);
		double result = deg + (v - deg * 100) / 60;
		return negative.equals(hemisphere) ? -result : result;
	}

	/**
	 * @return the number in the field, NaN when it is empty or no number.
	 */
	private static double number(String field) {
		try {
			return field.isEmpty() ? Double.NaN : Double.parseDouble(field);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * @return the whole number in the field, 0 when it is empty or no number.
	 */
	private static int whole(String field) {
		double v = number(field);
		return Double.isNaN(v) ? 0 : (int) v;
	}

	private static UnsupportedOperationException unsupported(String what) {
		return new UnsupportedOperationException("an NMEA receiver has no " + what);
	}

	public String[] getGPSInfo() {
		throw unsupported("device info");
	}

	public List<GPSWaypoint> getWaypoints() {
		throw unsupported("waypoints");
	}

	public void setWaypoints(List<GPSWaypoint> waypoints) {
		throw unsupported("waypoints");
	}

	public List<GPSRoute> getRoutes() {
		throw unsupported("routes");
	}

	public void setRoutes(List<GPSRoute> routes) {
		throw unsupported("routes");
	}

	public List<GPSTrack> getTracks() {
		throw unsupported("tracks");
	}

	public void setTracks(List<GPSTrack> tracks) {
		throw unsupported("tracks");
	}

	public BufferedImage getScreenShot() {
		throw unsupported("screen");
	}
}
