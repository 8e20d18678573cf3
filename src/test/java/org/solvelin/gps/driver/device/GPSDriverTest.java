/*
 * Runs GPSDriver end to end on temporary files, with NMEA sentences and a GPX document read by the
 * library's NMEA and Garmin processors. The tests check what the listeners hear, which tasks end
 * or fail, and the device info. The nested Recorder acts as both task observer and listener: it
 * stores each event and value under its own lock and wakes waiting tests, so tests block on await
 * or awaitValues instead of sleeping. Because GPSDriver is one shared instance, stopDriver leaves
 * it stopped after every test.
 */
package org.solvelin.gps.driver.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.dinopolis.gpstool.gpsinput.SatelliteInfo;
import org.dinopolis.gpstool.gpsinput.garmin.GPSGarminDataProcessor;
import org.dinopolis.gpstool.gpsinput.nmea.GPSNmeaDataProcessor;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solvelin.gps.driver.exceptions.UnsupportedGPSProtocolException;
import org.solvelin.gps.driver.listeners.AltitudeChangedListener;
import org.solvelin.gps.driver.listeners.HeadingChangedListener;
import org.solvelin.gps.driver.listeners.LocationChangedListener;
import org.solvelin.gps.driver.listeners.SatelliteCountChangedListener;
import org.solvelin.gps.driver.listeners.SatelliteInfoChangedListener;
import org.solvelin.gps.driver.listeners.SpeedChangedListener;
import org.solvelin.gps.taskplanning.GPSTaskEvent;
import org.solvelin.gps.taskplanning.GPSTaskObserver;

/**
 * The GPS control panel's work through GPSDriver (start, listeners, device info, stop) with the
 * library's processors on a file device. GPSDriver is a singleton: every test stops it.
 */
public class GPSDriverTest {
	/**
	 * Upper bound in milliseconds for each wait; once it passes, the wait ends in an assertion
	 * failure.
	 */
	private static final long WAIT = 3000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final GPSDriver drv = GPSDriver.getInstance();
	private final Recorder rec = new Recorder();

	@BeforeClass
	public static void registerProtocols() {
		// as GPSExtension.initialize does
		GPSDriver.addSupportedProtocol("NMEA", GPSNmeaDataProcessor.class);
		GPSDriver.addSupportedProtocol("Garmin", GPSGarminDataProcessor.class);
	}

	@After
	public void stopDriver() throws Exception {
		// Listeners are removed first so the stop's last deliveries cannot reach the finished
		// test's Recorder; a fresh Recorder then waits for the stop to end, leaving the driver
		// idle for the next test.
		rec.removeFrom(drv);
		Recorder r = new Recorder();
		drv.stop(r);
		r.await(GPSStop.GPS_STOP_TASK_ID, "TASK_END_EVENT");
	}

	@Test
	public void nmeaStartTellsListenersAndStopEndsThem() throws Exception {
		// Two fixes, two GSV parts listing five satellites, and a GGA with a wrong checksum whose
		// altitude 99.0 must never reach a listener.
		File f = write("fixes.nmea",
				nmea("GPGGA,120000,3928.200,N,00022.500,W,1,08,0.9,15.3,M,50.0,M,,"),
				nmea("GPRMC,120000,A,3928.200,N,00022.500,W,12.5,45.0,010524,,,A"),
				nmea("GPGSV,2,1,05,02,45,060,42,05,30,120,38,07,75,200,45,09,15,300,30"),
				nmea("GPGSV,2,2,05,12,60,010,00"),
				"$GPGGA,120001,4000.000,N,00100.000,E,1,08,0.9,99.0,M,50.0,M,,*00", // bad checksum
				nmea("GPGGA,120001,3928.260,N,00022.420,W,1,07,0.9,17.8,M,50.0,M,,"),
				nmea("GPRMC,120001,A,3928.260,N,00022.420,W,20.0,135.0,010524,,,A"));
		rec.addTo(drv);
		drv.start("NMEA", null, -1, f.getPath(), 100, rec);
		rec.await(GPSStart.GPS_START_TASK_ID, "TASK_END_EVENT");
		assertTrue(drv.isReady());

		// The second heading comes from the last RMC, so both fixes have been read once it
		// arrives.
		rec.awaitValues(rec.headings, 2);
		assertEquals(List.of(45f, 135f), rec.headings);
		// Speeds arrive as knots times 1.852, so 12.5 and 20 knots become 23.15 and 37.04.
		assertEquals(List.of((float) (12.5 * 1.852), (float) (20 * 1.852)), rec.speeds);
		assertEquals(List.of(15.3f, 17.8f), rec.altitudes);
		// Counts follow the GGA satellites-in-use field (08, then 07), not the five satellites in
		// view.
		assertEquals(List.of(8, 7), rec.counts);
		// new fixes, whatever the periodic re-sending adds between them
		List<GPSPosition> fixes = new ArrayList<>();
		// Re-sending repeats the same object, so consecutive identical references collapse into
		// one fix.
		for (GPSPosition p : rec.copy(rec.positions))
			if (fixes.isEmpty() || fixes.get(fixes.size() - 1) != p)
				fixes.add(p);
		assertEquals(2, fixes.size());
		GPSPosition first = fixes.get(0), second = fixes.get(1);
		assertEquals(39.47, first.getLatitude(), 1e-9);
		assertEquals(-0.375, first.getLongitude(), 1e-9);
		// 3928.260 N is 39 + 28.26/60 = 39.471, and the west longitude 00022.420 turns negative.
		assertEquals(39.471, second.getLatitude(), 1e-9);
		assertEquals(-22.42 / 60, second.getLongitude(), 1e-9);
		SatelliteInfo[] sats = rec.infos.get(0);
		assertEquals(5, sats.length);
		// The first GSV entry 02,45,060,42 reads back as PRN 2, elevation 45, azimuth 60 and SNR
		// 42.
		assertEquals("2 45 60 42", sats[0].getPRN() + " " + sats[0].getElevation() + " " + sats[0].getAzimuth()
				+ " " + sats[0].getSNR());
		assertEquals(second, drv.getPosition());

		// the last position is sent again every period
		int sent = rec.copy(rec.positions).size();
		// Two more positions must arrive with no new sentence, and the later one is still the
		// second fix.
		rec.awaitValues(rec.positions, sent + 2);
		assertEquals(second, rec.copy(rec.positions).get(sent + 1));

		// NMEA has no device info: the task fails and does not end
		drv.getDeviceInfo(rec);
		// The failure carries its exception; the absence of a TASK_END_EVENT is checked only after
		// the stop.
		GPSTaskEvent failed = rec.await(GPSGetDeviceInfo.GPS_GET_DEVICE_INFO_ID, "TASK_FAILED_EVENT");
		assertTrue(failed.getException() instanceof UnsupportedOperationException);

		Recorder stop = new Recorder();
		drv.stop(stop);
		stop.await(GPSStop.GPS_STOP_TASK_ID, "TASK_END_EVENT");
		assertFalse(drv.isReady());
		assertNull(rec.find(GPSGetDeviceInfo.GPS_GET_DEVICE_INFO_ID, "TASK_END_EVENT"));
		// The short sleep lets a delivery already under way finish; 400 more with no new position
		// then shows the re-sending ended with the stop.
		Thread.sleep(50);
		int n = rec.positions.size();
		Thread.sleep(400);
		assertEquals(n, rec.positions.size());
	}

	@Test
	public void unregisteredProtocolFailsWithoutEnd() throws Exception {
		drv.start("NoSuchProtocol", null, -1, tmp.newFile().getPath(), 100, rec);
		GPSTaskEvent failed = rec.await(GPSStart.GPS_START_TASK_ID, "TASK_FAILED_EVENT");
		assertTrue(failed.getException() instanceof UnsupportedGPSProtocolException);
		// the queue runs tasks in order: once a later task has ended, the failed one never will
		Recorder stop = new Recorder();
		drv.stop(stop);
		stop.await(GPSStop.GPS_STOP_TASK_ID, "TASK_END_EVENT");
		assertNull(rec.find(GPSStart.GPS_START_TASK_ID, "TASK_END_EVENT"));
		assertFalse(drv.isReady());
	}

	@Test
	public void garminAnswersDeviceInfoAndScreenshot() throws Exception {
		// The Garmin processor reads this GPX; its device info reports the creator attribute and
		// counts of waypoints, routes and tracks with their points.
		File f = write("memory.gpx",
				"<gpx version=\"1.1\" creator=\"Garmin eTrex Test\" xmlns=\"http://www.topografix.com/GPX/1/1\">",
				"<wpt lat=\"39.47\" lon=\"-0.376\"><name>PLAZA</name></wpt>",
				"<wpt lat=\"39.48\" lon=\"-0.365\"><name>PUERTO</name></wpt>",
				"<rte><name>R1</name><rtept lat=\"39.47\" lon=\"-0.376\"/><rtept lat=\"39.48\" lon=\"-0.365\"/></rte>",
				"<trk><name>T1</name><trkseg><trkpt lat=\"39.469\" lon=\"-0.377\"/>",
				"<trkpt lat=\"39.472\" lon=\"-0.374\"/><trkpt lat=\"39.476\" lon=\"-0.369\"/></trkseg></trk>",
				"</gpx>");
		drv.start("Garmin", null, -1, f.getPath(), 0, rec);
		rec.await(GPSStart.GPS_START_TASK_ID, "TASK_END_EVENT");
		drv.getDeviceInfo(rec);
		GPSGetDeviceInfo info = (GPSGetDeviceInfo) rec
				.await(GPSGetDeviceInfo.GPS_GET_DEVICE_INFO_ID, "TASK_END_EVENT").getTask();
		// The lines give the creator, then 2 waypoints, 1 route of 2 points and 1 track of 3
		// points, matching the file.
		String[] lines = info.getDeviceInfo();
		assertEquals("Garmin eTrex Test", lines[0]);
		assertEquals("2 waypoints", lines[1]);
		assertEquals("1 routes (2 points)", lines[2]);
		assertEquals("1 tracks (3 points)", lines[3]);
		drv.getScreenShot(rec);
		GPSGetScreenshot shot = (GPSGetScreenshot) rec
				.await(GPSGetScreenshot.GPS_GET_SCREENSHOT_ID, "TASK_END_EVENT").getTask();
		assertNotNull(shot.getScreenshot());
	}

	@Test
	public void listenerAddedTwiceHearsOnce() {
		Recorder l = new Recorder();
		// The second add must not register the Recorder again.
		l.addTo(drv);
		l.addTo(drv);
		GPSPosition p = new GPSPosition(39.47, -0.375);
		// Property events go straight to the driver's internal listener with no device; the
		// property name picks which listeners hear the value.
		drv.internalPropertyChangeListener.propertyChange(new PropertyChangeEvent(this, "location", null, p));
		drv.internalPropertyChangeListener.propertyChange(new PropertyChangeEvent(this, "altitude", null, 15.3f));
		assertEquals(List.of(p), l.positions);
		assertEquals(List.of(15.3f), l.altitudes);
		l.removeFrom(drv);
		drv.internalPropertyChangeListener.propertyChange(new PropertyChangeEvent(this, "location", null, p));
		assertEquals(1, l.positions.size());
	}

	/** @return the NMEA sentence with its checksum */
	private static String nmea(String body) {
		// Checksum is the XOR of every character between $ and *, in two upper-case hex digits; no
		// line ending is added, because write adds CRLF.
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X", body, sum);
	}

	private File write(String name, String... lines) throws Exception {
		File f = tmp.newFile(name);
		// The last line also gets CRLF, so every sentence is a complete line.
		Files.write(f.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Records task events and the values the driver's listeners hear. */
	private static class Recorder implements GPSTaskObserver, LocationChangedListener, AltitudeChangedListener,
			SpeedChangedListener, HeadingChangedListener, SatelliteCountChangedListener,
			SatelliteInfoChangedListener {
		/**
		 * Driver threads fill these lists through add while the test reads them; add, find, await,
		 * awaitValues and copy all share the Recorder's monitor.
		 */
		final List<GPSTaskEvent> events = new ArrayList<>();
		final List<GPSPosition> positions = new ArrayList<>();
		final List<Float> altitudes = new ArrayList<>();
		final List<Float> speeds = new ArrayList<>();
		final List<Float> headings = new ArrayList<>();
		final List<Integer> counts = new ArrayList<>();
		final List<SatelliteInfo[]> infos = new ArrayList<>();

		synchronized GPSTaskEvent find(String task, String type) {
			for (GPSTaskEvent e : events)
				if (task.equals(e.getTask().getID()) && type.equals(e.getType()))
					return e;
			return null;
		}

		synchronized GPSTaskEvent await(String task, String type) throws InterruptedException {
			// Each wait lasts at most the time left; Math.max keeps the argument at least 1, since
			// wait(0) would block without limit if the deadline passed just after the check.
			long end = System.currentTimeMillis() + WAIT;
			GPSTaskEvent e;
			while ((e = find(task, type)) == null) {
				assertTrue("no " + type + " for " + task, System.currentTimeMillis() < end);
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return e;
		}

		synchronized void awaitValues(List<?> values, int n) throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT;
			while (values.size() < n) {
				assertTrue("only " + values.size() + " values", System.currentTimeMillis() < end);
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
		}

		/**
		 * Taking the snapshot under the lock keeps iteration clear of a concurrent add.
		 */
		synchronized <T> List<T> copy(List<T> values) {
			return new ArrayList<>(values);
		}

		/**
		 * Each recorded value wakes all waiters, and each waiter then rechecks its own condition.
		 */
		private synchronized <T> void add(List<T> list, T value) {
			list.add(value);
			notifyAll();
		}

		void addTo(GPSDriver d) {
			d.addLocationListener(this);
			d.addAltitudeListener(this);
			d.addSpeedListener(this);
			d.addHeadingListener(this);
			d.addSatelliteCountListener(this);
			d.addSatelliteInfoListener(this);
		}

		void removeFrom(GPSDriver d) {
			d.removeLocationListener(this);
			d.removeAltitudeListener(this);
			d.removeSpeedListener(this);
			d.removeHeadingListener(this);
			d.removeSatelliteCountListener(this);
			d.removeSatelliteInfoListener(this);
		}

		public void handleEvent(GPSTaskEvent evt) {
			add(events, evt);
		}

		public String getID() {
			return "GPSDriverTest";
		}

		public void locationChangedEvent(GPSPosition newPosition, GPSPosition oldPosition) {
			add(positions, newPosition);
		}

		public void altitudeChangedEvent(float altitude) {
			add(altitudes, altitude);
		}

		public void speedChangedEvent(float speed) {
			add(speeds, speed);
		}

		public void headingChangedEvent(float heading) {
			add(headings, heading);
		}

		public void satelliteCountChangedEvent(int satelliteCount) {
			add(counts, satelliteCount);
		}

		public void satelliteInfoChangedEvent(SatelliteInfo[] satelliteInfo) {
			add(infos, satelliteInfo);
		}
	}
}
