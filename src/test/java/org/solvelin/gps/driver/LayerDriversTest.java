/*
 * Checks the waypoint, route, track and live-marker layer drivers only through VectorialDriver:
 * field names, each cell's text or number, and the vertices of each geometry. The first test hands
 * arrays of in-memory GPS library objects to the drivers. The second writes checksummed NMEA
 * sentences to a temporary file, starts the shared GPSDriver on it and polls the live marker until
 * the last fix shows. Small static helpers build the inputs and read every value back through the
 * driver interface.
 */
package org.solvelin.gps.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.hardcode.gdbms.engine.values.NumericValue;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.drivers.VectorialDriver;

import java.awt.Color;
import java.awt.geom.PathIterator;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSRouteImpl;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSTrackImpl;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.dinopolis.gpstool.gpsinput.GPSWaypointImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solvelin.gps.GPSExtension;
import org.solvelin.gps.driver.device.GPSDriver;

/**
 * The read-only GPS layer drivers, read through the host's vector driver interface.
 */
public class LayerDriversTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void driversServeOneRowAndGeometryPerFeature() {
		GPSWaypoint start = waypoint("WP1", -0.375, 39.47, 15.5);
		start.setSymbolName("Flag");
		start.setComment("start");
		// No altitude, symbol or comment.
		GPSWaypoint end = waypoint("WP2", 2.1686, 41.3874, Double.NaN);
		VectorialDriver wpts = new GPSWaypointsLayerDriver(new GPSWaypoint[] { start, end }, null);
		assertEquals(2, wpts.getRowCount());
		assertFields(wpts, "ID", "SYMBOL", "LONGITUDE", "LATITUDE", "ALTITUDE", "COMMENT");
		assertRow(wpts, 0, "WP1", "Flag", -0.375, 39.47, 15.5, "start");
		// WP2's NaN altitude reads back as 0.0, and its unset symbol and comment read back as
		// empty text.
		assertRow(wpts, 1, "WP2", "", 2.1686, 41.3874, 0.0, "");
		assertVertices(wpts.getShape(1), 2.1686, 41.3874);

		GPSRoute route = new GPSRouteImpl();
		route.setIdentification("R1");
		route.setComment("coast");
		route.setColor(Color.RED);
		route.addWaypoint(waypoint("A", -0.375, 39.47, 15.0));
		// B's NaN altitude stays out of the altitude bounds, so MAX_ALT and MIN_ALT come only from
		// C (18.0) and A (15.0).
		route.addWaypoint(waypoint("B", -0.37, 39.475, Double.NaN));
		route.addWaypoint(waypoint("C", -0.365, 39.48, 18.0));
		VectorialDriver routes = new GPSRoutesLayerDriver(new GPSRoute[] { route }, null);
		assertFields(routes, "ID", "MAX_LON", "MIN_LON", "MAX_LAT", "MIN_LAT", "MAX_ALT", "MIN_ALT", "COLOR", "COMMENT");
		// Longitude bounds are max -0.365 (C) and min -0.375 (A); COLOR is the red, green, blue
		// and alpha of Color.RED joined by commas.
		assertRow(routes, 0, "R1", -0.365, -0.375, 39.48, 39.47, 18.0, 15.0, "255,0,0,255", "coast");
		assertVertices(routes.getShape(0), -0.375, 39.47, -0.37, 39.475, -0.365, 39.48);

		// Tracks, as the GPS gives them (a GPSTrack array), through the routes driver; this one has
		// no altitude (its bounds stored as 0.0), colour or comment.
		GPSTrack track = new GPSTrackImpl();
		track.setIdentification("T1");
		track.addWaypoint(waypoint("D", -3.7038, 40.4168, Double.NaN));
		VectorialDriver tracks = new GPSTracksLayerDriver(new GPSTrack[] { track }, null);
		// With a single point, each max and min bound equals that point's coordinate.
		assertRow(tracks, 0, "T1", -3.7038, -3.7038, 40.4168, 40.4168, 0.0, 0.0, "", "");
	}

	@Test(timeout = 60000)
	public void liveMarkerFollowsTheGpsEvents() throws Exception {
		// Registers the protocols, so that the name NMEA given to start below is known.
		new GPSExtension().initialize();
		GPSDriver drv = GPSDriver.getInstance();
		GPSLiveMarkerLayerDriver marker = new GPSLiveMarkerLayerDriver(drv, null);
		// An NMEA receiver on a file device: two fixes (GGA: position and altitude; RMC: course).
		File file = tmp.newFile();
		// Coordinates use the NMEA ddmm.mmmm form: 3928.2000 N is 39 + 28.2/60 = 39.47, and
		// 4123.2440 N, 00210.1160 E give 41.3874, 2.1686; GGA carries altitude, RMC the course.
		Files.write(file.toPath(), (nmea("GPGGA,120000.00,3928.2000,N,00022.5000,W,1,08,0.9,15.0,M,50.0,M,,")
				+ nmea("GPRMC,120000.00,A,3928.2000,N,00022.5000,W,10.0,45.0,010124,,,A")
				+ nmea("GPGGA,120001.00,4123.2440,N,00210.1160,E,1,08,0.9,12.0,M,50.0,M,,")
				+ nmea("GPRMC,120001.00,A,4123.2440,N,00210.1160,E,10.0,120.0,010124,,,A"))
				.getBytes(StandardCharsets.US_ASCII));
		drv.start("NMEA", null, -1, file.getPath(), 1000, null);
		// Polls until column 3 shows the second fix's course of 120, by which time all four
		// sentences have been handled; the test timeout bounds the loop.
		while (number(marker, 0, 3) != 120.0) {
			Thread.sleep(50);
		}
		// One row holds only the latest fix: the second GGA's longitude, latitude and altitude.
		assertEquals(1, marker.getRowCount());
		assertEquals(2.1686, number(marker, 0, 0), 1e-9);
		assertEquals(41.3874, number(marker, 0, 1), 1e-9);
		assertEquals(12.0, number(marker, 0, 2), 1e-9);
		assertVertices(marker.getShape(0), 2.1686, 41.3874);
	}

	private static GPSWaypoint waypoint(String id, double lon, double lat, double alt) {
		GPSWaypoint w = new GPSWaypointImpl();
		w.setIdentification(id);
		w.setLongitude(lon);
		w.setLatitude(lat);
		w.setAltitude(alt);
		return w;
	}

	private static void assertFields(VectorialDriver d, String... names) {
		String[] actual = new String[d.getFieldCount()];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = d.getFieldName(i);
		}
		assertArrayEquals(names, actual);
	}

	/** Text columns by their text, numeric ones by their number. */
	private static void assertRow(VectorialDriver d, int row, Object... expected) {
		for (int i = 0; i < expected.length; i++) {
			if (expected[i] instanceof Double) {
				// Double expectations are read through NumericValue and compared within 1e-9.
				assertEquals("column " + i, (Double) expected[i], number(d, row, i), 1e-9);
			} else {
				// Other cells are compared by their toString text, which is empty for a null
				// string.
				assertEquals("column " + i, expected[i], d.getFieldValue(row, i).toString());
			}
		}
	}

	private static double number(VectorialDriver d, int row, int field) {
		return ((NumericValue) d.getFieldValue(row, field)).doubleValue();
	}

	/**
	 * Collects the first x,y pair each path segment reports, growing the array by two per segment,
	 * and compares the result with the expected pairs.
	 */
	private static void assertVertices(IGeometry g, double... xy) {
		double[] actual = new double[0];
		double[] c = new double[6];
		for (PathIterator it = g.getPathIterator(null); !it.isDone(); it.next()) {
			it.currentSegment(c);
			actual = Arrays.copyOf(actual, actual.length + 2);
			actual[actual.length - 2] = c[0];
			actual[actual.length - 1] = c[1];
		}
		assertArrayEquals(xy, actual, 1e-9);
	}

	/**
	 * Builds $body*XX plus CRLF, where XX is the XOR of every body character in two upper-case hex
	 * digits, as the NMEA checksum requires.
	 */
	private static String nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray()) {
			sum ^= c;
		}
		return String.format("$%s*%02X\r\n", body, sum);
	}
}
