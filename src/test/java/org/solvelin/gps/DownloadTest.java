/*
 * Tests the download path end to end and its parts. The TracksAndWaypoints page downloads
 * waypoints, tracks and routes through a gpsbabel protocol and writes all or only the selected
 * items to shapefiles. A failed device download must stay shown as failed. GPSLayerFactory fills
 * point, line and mixed layers, substituting defaults for missing values and passing on a save
 * error. The download tasks' GPX parsers are checked, along with cancelling a task while it reads.
 * Helpers build waypoints and parsers, search Swing trees depth first, and render rows, fields,
 * vertices and list items as strings, so each assertion compares one string.
 */
package org.solvelin.gps;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.*;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.*;
import com.iver.cit.solvelin.fmap.core.*;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.drivers.*;
import com.iver.cit.solvelin.fmap.layers.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.geom.PathIterator;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.List;

import javax.swing.*;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.cresques.cts.IProjection;
import org.dinopolis.gpstool.gpsinput.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.kxml2.io.KXmlParser;
import org.solvelin.gps.driver.GPSLayerFactory;
import org.solvelin.gps.driver.fmp.ShpUtils;
import org.solvelin.gps.driver.gpsbabel.taskplanning.TaskEvent;
import org.solvelin.gps.driver.gpsbabel.tasks.*;
import org.solvelin.gps.gui.GPSControlPanel;
import org.solvelin.gps.gui.ProgressJPanel;
import org.solvelin.gps.gui.TracksAndWaypoints;
import org.solvelin.gps.taskplanning.GPSTaskEvent;
import org.solvelin.gui.beans.openfile.FileTextField;
import org.xmlpull.v1.XmlPullParser;

/** Download into a layer, and the layer building and GPX parsing behind it. */
public class DownloadTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The CRS the written shapefiles are read back in and the factory layers are created with.
	 */
	static final IProjection WGS84 = CRSFactory.getCRS("EPSG:4326");

	@BeforeClass // settings, and the GPS memory the gpsbabel stand-in serves on usb:
	public static void settings() throws Exception {
		System.setProperty("solvelin.home", tmp.newFolder("home").getPath());
		String device = System.getenv("GPSBABEL_USB_FILE");
		// The device file path comes from the environment the build sets; without it, every test
		// here would have no device data.
		assertNotNull("pom.xml must give surefire GPSBABEL_USB_FILE", device);
		// REPLACE_EXISTING overwrites the device file, so each run starts from the same bundled
		// GPX contents.
		Files.copy(DownloadTest.class.getResourceAsStream("/download-device.gpx"), Paths.get(device), REPLACE_EXISTING);
	}

	@Test
	public void downloadThroughGpsBabelWritesAllOrSelectedItems() throws Exception {
		// A Vector, since events may come from another thread. The list must stay empty: the
		// gpsbabel download tells the page nothing through GPSTaskEvents.
		List<GPSTaskEvent> driverEvents = new Vector<GPSTaskEvent>(); // GPSDriver is not asked too
		TracksAndWaypoints page = new TracksAndWaypoints() {
			public void handleEvent(GPSTaskEvent evt) {
				driverEvents.add(evt);
				super.handleEvent(evt);
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			for (JComboBox<?> c : find(GPSControlPanel.getInstance(), JComboBox.class))
				c.setSelectedItem("Garmin USB"); // the configuration tab's protocol
			GPSControlPanel.getInstance().actionPerformed(new ActionEvent(this, 0, GPSControlPanel.START_GPS_COMMAND));
			MapControl map = new MapControl();
			// A projected view CRS, different from the WGS84 used to read the files back.
			map.setMapContext(new MapContext(CRSFactory.getCRS("EPSG:23030")));
			page.setMapCtrl(map);
			page.initWizard();
			// Every download button is found by the DOWNLOAD_ prefix of its action command and
			// clicked.
			for (JButton b : find(page, JButton.class))
				if (b.getActionCommand().startsWith("DOWNLOAD_"))
					b.doClick();
		});
		List<JList> lists = find(page, JList.class); // waypoints, tracks, routes
		// Waits up to 300 polls of 100 ms, about 30 s, until all three lists are filled; the
		// non-short-circuit | evaluates all three items() calls each round.
		for (int i = 0; i < 300 && items(lists.get(0)).equals("[]") | items(lists.get(1)).equals("[]") | items(lists.get(2)).equals("[]"); i++)
			Thread.sleep(100);
		assertEquals("[CAMP, PEAK, LAKE] [MORNING, EVENING] [HOME]",
				items(lists.get(0)) + " " + items(lists.get(1)) + " " + items(lists.get(2)));
		// With the lists filled but no output path, the page cannot finish yet.
		assertFalse("no output file yet", page.isFinisable());
		assertEquals("[]", driverEvents.toString());

		JTextField output = find(find(page, FileTextField.class).get(0), JTextField.class).get(0);
		File wptFile = new File(tmp.getRoot(), "wpt.shp"), trkFile = new File(tmp.getRoot(), "trk.SHP");
		SwingUtilities.invokeAndWait(() -> {
			// A path without an extension gets .shp added, and the layer name takes the waypoints
			// suffix.
			output.setText(new File(tmp.getRoot(), "wpt").getPath());
			assertEquals("wpt.shp [GPS_waypoints]", page.getLayer().getName());
			// Tab 1 holds the tracks; choosing plot-selected and list index 1 exports only the
			// second track, EVENING.
			find(page, JTabbedPane.class).get(0).setSelectedIndex(1);
			for (JRadioButton b : find(page, JRadioButton.class))
				if (b.getActionCommand().equals(TracksAndWaypoints.PLOT_SELECTED_COMMAND))
					b.doClick();
			lists.get(1).setSelectedIndex(1);
			// The upper-case .SHP extension is kept as given; calling getLayer after each path
			// produces the file read back below.
			output.setText(trkFile.getPath());
			page.getLayer();
		});
		assertTrue(page.isFinisable());

		FLyrVect wpt = (FLyrVect) LayerFactory.createLayer("wpt", "solveLin shp driver", wptFile, WGS84);
		assertEquals(FShape.POINT, wpt.getShapeType());
		assertEquals("[ID, SYMBOL, LONGITUDE, LATITUDE, ALTITUDE, COMMENT]", fields(wpt));
		assertEquals(3, wpt.getSource().getShapeCount());
		// Rows keep the download order, so CAMP is row 0 and LAKE row 2.
		assertEquals("[CAMP, Campground, -0.3763, 39.4699, 15.5, base camp]", row(wpt, 0));
		assertEquals("[LAKE, Anchor, -0.39, 39.44, 7.0, north shore]", row(wpt, 2));
		// The third value is the Z taken from the GPX elevation.
		assertEquals("[-0.4187 39.5012 62.25]", coords(wpt, 1));

		FLyrVect trk = (FLyrVect) LayerFactory.createLayer("trk", "solveLin shp driver", trkFile, WGS84);
		assertEquals(FShape.LINE, trk.getShapeType());
		// Only the selected track was written, so the layer holds a single shape.
		assertEquals(1, trk.getSource().getShapeCount());
		// The track row ends with a colour in r,g,b,a form and a comment equal to the name.
		assertEquals("[EVENING, -0.39, -0.396, 39.482, 39.48, 26.5, 20.0, 255,0,0,255, EVENING]", row(trk, 0));
		assertEquals("[-0.39 39.48 20.0, -0.395 39.481 25.0, -0.396 39.482 26.5]", coords(trk, 0));
	}

	@Test
	public void aFailedDeviceDownloadStaysShownAsFailed() throws Exception {
		TracksAndWaypoints page = new TracksAndWaypoints();
		SwingUtilities.invokeAndWait(() -> {
			// no gpsbabel protocol: the download goes to GPSDriver, not started, so it fails
			GPSControlPanel.getInstance().actionPerformed(new ActionEvent(this, 0, GPSControlPanel.STOP_GPS_COMMAND));
			MapControl map = new MapControl();
			map.setMapContext(new MapContext(WGS84));
			page.setMapCtrl(map);
			page.initWizard();
			page.downloadWaypoints();
		});
		ProgressJPanel panel = (ProgressJPanel) SwingUtilities.getAncestorOfClass(ProgressJPanel.class, find(page, JList.class).get(0));
		// progress is private, so reflection reads it; -2 is the value the test expects once the
		// failure is shown.
		java.lang.reflect.Field progress = ProgressJPanel.class.getDeclaredField("progress");
		progress.setAccessible(true);
		for (int i = 0; i < 50 && progress.getInt(panel) != -2; i++)
			Thread.sleep(100);
		// The extra 300 ms wait checks that no later event overwrites the failed state.
		Thread.sleep(300);
		assertEquals(-2, progress.getInt(panel));
	}

	@Test
	public void missingValuesAreStoredAsZeroEmptyAndRedAndTracksUseTheRouteSchema() throws Exception {
		GPSWaypointImpl w = point(-1.5, 40.25, Double.NaN);
		w.setIdentification("W1");
		FLyrVect wpt = (FLyrVect) GPSLayerFactory.createWayPointsLayer(tmp.newFile("w.shp"), WGS84, new GPSWaypoint[] { w });
		// The NaN altitude is stored as 0.0, and the unset symbol and comment as empty strings.
		assertEquals("[W1, , -1.5, 40.25, 0.0, ]", row(wpt, 0));
		assertSame(GPSExtension.getWaypointSymbol(), legendSymbol(wpt));

		GPSRouteImpl r = new GPSRouteImpl();
		r.setIdentification("R1");
		r.addWaypoint(point(-1, 40, Double.NaN));
		FLyrVect rte = (FLyrVect) GPSLayerFactory.createRoutesLayer(tmp.newFile("r.shp"), WGS84, new GPSRoute[] { r });
		// With one NaN-altitude point both altitude columns hold 0.0, the colour defaults to
		// 255,0,0,255 and the comment is empty.
		assertEquals("[R1, -1.0, -1.0, 40.0, 40.0, 0.0, 0.0, 255,0,0,255, ]", row(rte, 0));

		GPSTrackImpl t = new GPSTrackImpl();
		t.addWaypoint(point(-1, 40, 5));
		t.addWaypoint(point(-2, 41, 6));
		FLyrVect trk = (FLyrVect) GPSLayerFactory.createTracksLayer(tmp.newFile("t.shp"), WGS84, new GPSTrack[] { t });
		// Tracks are written with the route field names, not a schema of their own.
		assertEquals(Arrays.toString(GPSLayerFactory.routeFieldNames), fields(trk));
		assertEquals(FShape.LINE + " t.shp [GPS_tracks]", trk.getShapeType() + " " + trk.getName());
		assertEquals("[-1.0 40.0 5.0, -2.0 41.0 6.0]", coords(trk, 0));
		assertSame(GPSExtension.getTrackSymbol(), legendSymbol(trk));

		// A layer whose rows cannot be saved is not handed on as if they were.
		FLyrVect broken = ShpUtils.createPointShp(tmp.newFile("b.shp"), WGS84);
		File dbf = new File(tmp.getRoot(), "b.dbf");
		// Replacing the dbf with a directory makes the row save fail.
		assertTrue(dbf.delete() && dbf.mkdir());
		try {
			GPSLayerFactory.addWayPoints(broken, new GPSWaypoint[] { w });
			fail("the failed save passed for done");
		} catch (RuntimeException e) {
			// addWayPoints must rethrow unchecked, with the DriverIOException kept as the cause.
			assertTrue(e.getCause() instanceof DriverIOException);
		}
	}

	@Test
	public void mixedLayerTypeColumnTellsWaypointsRoutesAndTracksApart() throws Exception {
		SHPLayerDefinition def = new SHPLayerDefinition();
		FieldDescription[] desc = new FieldDescription[3];
		// The mixed schema's first three names, types and lengths, so column 2 is the one checked
		// below.
		for (int i = 0; i < 3; i++) {
			(desc[i] = new FieldDescription()).setFieldName(GPSLayerFactory.mixedFieldNames[i]);
			desc[i].setFieldType(GPSLayerFactory.mixedFieldTypes[i]);
			desc[i].setFieldLength(GPSLayerFactory.mixedFieldLength[i]);
		}
		def.setFieldsDesc(desc);
		def.setShapeType(FShape.MULTI);
		def.setFile(tmp.newFile("mixed.shp"));
		FLyrVect mixed = ShpUtils.createShp(def.getFile(), def);
		GPSTrackImpl t = new GPSTrackImpl();
		t.addWaypoint(point(0, 0, 0));
		t.addWaypoint(point(1, 1, 1));
		// The same track is passed as a route and as a track; rows go waypoint, route, track, and
		// their column 2 must read 1, 2 and 3.
		GPSLayerFactory.addMixedFeatures(mixed, new GPSWaypoint[] { point(2, 2, 2) }, new GPSRoute[] { t }, new GPSTrack[] { t });
		SelectableDataSource rows = mixed.getRecordset();
		assertEquals("1 2 3", rows.getRow(0)[2] + " " + rows.getRow(1)[2] + " " + rows.getRow(2)[2]);
	}

	@Test
	public void gpxParsingSkipsABadElevationAndJoinsTrackSegments() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		PluginServices.getLogger().addAppender(appender);
		// An anonymous subclass whose instance initializer calls parseGPX. The unreadable
		// elevation is logged as an error, yet the waypoint is kept.
		DownloadWaypoints w = new DownloadWaypoints("Garmin USB") {{ parseGPX(parser("<gpx><wpt lat='40.5' lon='-3.25'><ele>high</ele>"
				+ "<name>A</name><cmt>c</cmt><sym>Flag</sym></wpt><wpt lat='1' lon='2'><ele>9.5</ele></wpt></gpx>")); }};
		PluginServices.getLogger().removeAppender(appender);
		// The appender is removed before asserting, so the captured text is final.
		assertTrue(log.toString().contains("ERROR - Malformed GPX file at line: 1"));
		GPSWaypoint a = w.getWaypoints().get(0);
		assertEquals("A c Flag", a.getIdentification() + " " + a.getComment() + " " + a.getSymbolName());
		// The second point shows the missing-elevation case does not carry over: its altitude is
		// read normally.
		assertEquals("[-3.25 40.5 NaN, 2.0 1.0 9.5]", vertices(w.getWaypoints()));

		DownloadTracks t = new DownloadTracks("Garmin USB") {{ parseGPX(parser("<gpx><trk><name>T</name><trkseg>"
				+ "<trkpt lat='1' lon='2'><ele>3</ele><time>x</time></trkpt></trkseg><trkseg><trkpt lat='4' lon='5'/></trkseg></trk></gpx>")); }};
		GPSTrack trk = t.getTracks().get(0);
		// Both segments join into one track, and a track without a comment takes its name as the
		// comment.
		assertEquals("1 T T", t.getTracks().size() + " " + trk.getIdentification() + " " + trk.getComment());
		assertEquals("[2.0 1.0 3.0, 5.0 4.0 NaN]", vertices(trk.getWaypoints()));

		DownloadRoutes r = new DownloadRoutes("Garmin USB") {{ parseGPX(parser("<gpx><rte><name>R</name>"
				+ "<rtept lat='1' lon='2'/><rtept lat='3' lon='4'><ele>5</ele></rtept></rte></gpx>")); }};
		GPSRoute rte = r.getRoutes().get(0);
		// A route without a colour gets red.
		assertEquals("R R java.awt.Color[r=255,g=0,b=0]", rte.getIdentification() + " " + rte.getComment() + " " + rte.getColor());
		assertEquals("[2.0 1.0 NaN, 4.0 3.0 5.0]", vertices(rte.getWaypoints()));
	}

	@Test
	public void aProtocolNameFromAnotherStringStillDownloads() throws Exception {
		// new String makes a distinct instance, so the protocol must be matched by equals, not by
		// identity.
		DownloadRoutes task = new DownloadRoutes(new String("Garmin USB"));
		// execute runs on the test thread and reads the device file copied in settings().
		task.execute();
		assertEquals("HOME", task.getRoutes().get(0).getIdentification());
	}

	@Test
	public void aTaskCancelledWhileReadingEndsCancelled() throws Exception {
		DownloadTracks task = new DownloadTracks("Garmin USB") {
			protected void parseGPX(XmlPullParser p) throws Exception {
				// cancel() is called before the GPX is read, so parsing meets a cancelled task.
				cancel();
				super.parseGPX(p);
			}
		};
		List<Integer> types = new ArrayList<Integer>();
		// An unsynchronized list is enough, since execute and its events run on this thread.
		task.addObserver(e -> types.add(e.getType()));
		task.execute();
		// A cancel attempt followed by cancelled, with no end event in between or after.
		assertEquals(Arrays.asList(TaskEvent.TASK_BEGIN_EVENT, TaskEvent.TASK_CANCEL_ATTEMPT_EVENT, TaskEvent.TASK_CANCELLED_EVENT), types);
		// Tracks parsed after the cancel are not kept.
		assertTrue(task.getTracks().isEmpty());
	}

	static XmlPullParser parser(String gpx) throws Exception {
		KXmlParser p = new KXmlParser();
		p.setInput(new StringReader(gpx));
		return p;
	}

	static GPSWaypointImpl point(double lon, double lat, double alt) {
		GPSWaypointImpl w = new GPSWaypointImpl();
		w.setLongitude(lon);
		w.setLatitude(lat);
		w.setAltitude(alt);
		return w;
	}

	static String vertices(List<GPSWaypoint> ws) {
		List<String> out = new ArrayList<String>();
		for (GPSWaypoint w : ws)
			out.add(w.getLongitude() + " " + w.getLatitude() + " " + w.getAltitude());
		return out.toString();
	}

	static String coords(FLyrVect l, int i) throws Exception {
		// Pairs each path vertex with the Z at the same index; out.size() counts the vertices seen
		// so far. Only c[0] and c[1] are used, the point of a move or line segment.
		FGeometry g = (FGeometry) l.getSource().getShape(i);
		List<String> out = new ArrayList<String>();
		double[] c = new double[6];
		for (PathIterator it = g.getPathIterator(null); !it.isDone(); it.next()) {
			it.currentSegment(c);
			out.add(c[0] + " " + c[1] + " " + g.getZs()[out.size()]);
		}
		return out.toString();
	}

	static String fields(FLyrVect l) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getRecordset().getFieldCount(); i++)
			out.add(l.getRecordset().getFieldName(i));
		return out.toString();
	}

	static String row(FLyrVect l, int i) {
		return Arrays.toString(l.getRecordset().getRow(i));
	}

	/** The symbol of the layer's legend (the map stand-in draws without it, so it is read here). */
	static Object legendSymbol(FLyrVect l) throws Exception {
		// Both fields are private, so reflection reads the layer's legend and then its symbol;
		// callers compare it by identity with the extension's symbol.
		java.lang.reflect.Field f = FLyrVect.class.getDeclaredField("legend");
		f.setAccessible(true);
		Object legend = f.get(l);
		f = legend.getClass().getDeclaredField("symbol");
		f.setAccessible(true);
		return f.get(legend);
	}

	static String items(JList<?> l) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < l.getModel().getSize(); i++)
			out.add(l.getModel().getElementAt(i));
		return out.toString();
	}

	/**
	 * Depth first, each component before its children, so index 0 is the first match in that
	 * order.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				out.add(type.cast(k));
			// Every Swing component is a Container, so the search reaches nested panels, tabs and
			// scroll panes.
			if (k instanceof Container)
				out.addAll(find((Container) k, type));
		}
		return out;
	}
}
