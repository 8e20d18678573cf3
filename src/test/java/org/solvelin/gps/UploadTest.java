/*
 * Tests uploading a vector layer to a GPS through the three-page upload wizard. Each upload starts
 * the device from the same one-waypoint GPX and waits for the device file to change. It then
 * parses the result and checks names, coordinates in degrees and elevations. Two finish actions
 * are used: one hands the layer to gpsbabel, whose target device is the GPX file named by
 * GPSBABEL_USB_FILE, and one writes through GPSDriver to a Garmin on a file device. Program errors
 * are captured from the logger into a shared StringWriter. The last test runs gpsbabel tasks on a
 * sequential queue with no layer and checks the events of cancelled, queued and failing tasks.
 */
package org.solvelin.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hardcode.gdbms.engine.values.Value;
import com.hardcode.gdbms.engine.values.ValueFactory;
import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.GeneralPathX;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.ShapeFactory;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.drivers.FieldDescription;
import com.iver.cit.solvelin.fmap.drivers.SHPLayerDefinition;
import com.iver.cit.solvelin.fmap.edition.VectorialEditableAdapter;
import com.iver.cit.solvelin.fmap.edition.writers.shp.ShpWriter;
import com.iver.cit.solvelin.fmap.layers.FBitSet;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.layers.LayerFactory;
import com.iver.cit.solvelin.gui.simpleWizard.SimpleWizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import jwizardcomponent.JWizardComponents;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.cresques.cts.ICoordTrans;
import org.cresques.cts.IProjection;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.gpsbabel.GpsBabelUploadWizardFinishAction;
import org.solvelin.gps.driver.gpsbabel.taskplanning.AbstractTask;
import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;
import org.solvelin.gps.driver.gpsbabel.taskplanning.SequencialQueue;
import org.solvelin.gps.driver.gpsbabel.taskplanning.TaskEvent;
import org.solvelin.gps.gui.wizard.GPSUploadWizardFinishAction;
import org.solvelin.gps.gui.wizard.UploadData1;
import org.solvelin.gps.gui.wizard.UploadData2;
import org.solvelin.gps.gui.wizard.UploadData3;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Upload a layer: the wizard's pages and Finish, by gpsbabel (the device is the GPX file
 * GPSBABEL_USB_FILE) or by GPSDriver (a Garmin on a file device); and the gpsbabel task rules.
 */
public class UploadTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starting content of every device: one waypoint named HOME, which each uploaded result must
	 * keep ahead of the new elements.
	 */
	private static final String MEMORY = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"Garmin\" "
			+ "xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"40.0\" lon=\"-3.0\"><name>HOME</name></wpt></gpx>\n";
	private static final IProjection UTM = CRSFactory.getCRS("EPSG:23030");
	private static final IProjection WGS84 = CRSFactory.getCRS("EPSG:4326");
	/** What the program logs (and shows, when it is an error). */
	private static final StringWriter log = new StringWriter();
	private static File usb;

	@BeforeClass
	public static void setUp() throws Exception {
		// setUp runs once for the class, so the temporary home, the initialized extension and the
		// log appender are shared by all tests.
		System.setProperty("solvelin.home", tmp.newFolder().getPath());
		new GPSExtension().initialize();
		assertNotNull("the build sets GPSBABEL_USB_FILE", System.getenv("GPSBABEL_USB_FILE"));
		usb = new File(System.getenv("GPSBABEL_USB_FILE"));
		// SimpleLayout writes "LEVEL - message" lines, which the failing-upload test matches.
		PluginServices.getLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
	}

	@Test
	public void gpsbabelPathSendsTracksRoutesAndWaypointsInDegrees() throws Exception {
		// EPSG:23030 with Z: a line, and a line of two parts.
		FLyrVect lines = layer("lines", UTM, FShape.LINE, line(new double[] { 725000, 4372000, 10, 725500, 4372500, 15 }),
				line(new double[] { 724000, 4371000, 5, 724500, 4371000, 6 }, new double[] { 724600, 4371100, 7, 724700, 4371200, 8 }));
		Document gpx = upload(usb, lines, true, "tracks", false);
		// Names come from the LABEL field, F plus the feature index.
		assertEquals("[F0, F1]", names(gpx, "trk"));
		// The second line has two parts, so its track has two segments.
		assertEquals(2, ((Element) gpx.getElementsByTagName("trk").item(1)).getElementsByTagName("trkseg").getLength());
		// The first vertex, 725000, 4372000 in EPSG:23030, arrives in degrees with its z of 10 as
		// the elevation.
		assertPoint(gpx, "trkpt", 0, 39.4664, -0.3858, "10.0");
		gpx = upload(usb, lines, true, "routes", false);
		assertPoint(gpx, "rtept", 0, 39.4664, -0.3858, "10.0");

		FLyrVect points = layer("points", UTM, FShape.POINT, ShapeFactory.createPoint3D(725000, 4372000, 12.5));
		gpx = upload(usb, points, true, "waypoints", false);
		// The device's HOME waypoint stays ahead of the uploaded F0.
		assertEquals("[HOME, F0]", names(gpx, "wpt"));
		assertPoint(gpx, "wpt", 1, 39.4664, -0.3858, "12.5");
		assertProgressClosed();
	}

	@Test
	public void gpsbabelSendsTheSelectionAndClosesRings() throws Exception {
		// F0, F1 and R, a ring ending with SEG_CLOSE; F1 and R selected.
		FLyrVect lines = layer("selection", WGS84, FShape.LINE, line(new double[] { -0.3, 39.4, 0, -0.2, 39.4, 0 }),
				line(new double[] { -0.5, 39.6, 0, -0.4, 39.6, 0, -0.4, 39.7, 0 }));
		lines.setEditing(true);
		Value[] row = { ValueFactory.createValue(2), ValueFactory.createValue("R") };
		((VectorialEditableAdapter) lines.getSource()).addRow(new DefaultFeature(new Ring(), row, "2"), "", 0);
		FBitSet selection = new FBitSet();
		// BitSet-style set(1, 3) marks 1 and 2, the exclusive end leaving 0 out: F1 and R.
		selection.set(1, 3);
		lines.getRecordset().setSelection(selection);
		Document gpx = upload(usb, lines, true, "routes", true);
		assertEquals("[F1, R]", names(gpx, "rte"));
		// F1's three vertices become F10 to F12; R's triangle gives four points because the
		// closing segment adds a point back at its start.
		assertEquals("[F10, F11, F12, R0, R1, R2, R3]", names(gpx, "rtept"));
		assertPoint(gpx, "rtept", 2, 39.7, -0.4, "0.0");
		// The seventh point, R3, is the ring's start again, with no elevation since the ring
		// carries no z.
		assertPoint(gpx, "rtept", 6, 39.4, -0.3, null);
		gpx = upload(usb, lines, true, "tracks", true);
		assertEquals("[F1, R]", names(gpx, "trk"));
		assertPoint(gpx, "trkpt", 6, 39.4, -0.3, null);
	}

	@Test
	public void aFailingGpsbabelRunShowsItsMessageAndClosesTheProgressDialog() throws Exception {
		FLyrVect points = layer("fail", WGS84, FShape.POINT, ShapeFactory.createPoint2D(-0.3, 39.4));
		// With no device file, gpsbabel finds no device; upload gets null so it does not wait for
		// a file.
		Files.deleteIfExists(usb.toPath());
		upload(null, points, true, "waypoints", false);
		// Polls the captured log for up to 10 s, since the run reports its error from another
		// thread.
		for (int i = 0; i < 100 && !log.toString().contains("ERROR - GPS_upload_failed"); i++) {
			Thread.sleep(100);
		}
		assertTrue(log.toString(), log.toString().contains("ERROR - GPS_upload_failed\nDetails_ No GPS device found"));
		assertProgressClosed();
	}

	@Test
	public void gpsDriverPathWritesTheSelectedWaypointsToTheGarmin() throws Exception {
		File garmin = tmp.newFile("garmin.gpx");
		Files.write(garmin.toPath(), MEMORY.getBytes("UTF-8"));
		GPSDriver drv = GPSDriver.getInstance();
		drv.start("Garmin", null, -1, garmin.getPath(), 1000, null);
		for (int i = 0; i < 100 && !drv.isReady(); i++) {
			Thread.sleep(100);
		}
		FLyrVect points = layer("garmin", UTM, FShape.POINT, ShapeFactory.createPoint3D(725000, 4372000, 10),
				ShapeFactory.createPoint3D(725500, 4372500, 15), ShapeFactory.createPoint3D(726000, 4372600, 20));
		FBitSet selection = new FBitSet();
		// Features 0 and 2 are selected, so only F0 and F2 are written after HOME.
		selection.set(0);
		selection.set(2);
		points.getRecordset().setSelection(selection);
		Document gpx = upload(garmin, points, false, "waypoints", true);
		assertEquals("[HOME, F0, F2]", names(gpx, "wpt"));
		assertPoint(gpx, "wpt", 1, 39.4664, -0.3858, "10.0");
		assertPoint(gpx, "wpt", 2, 39.4715, -0.3740, "20.0");
	}

	@Test
	public void gpsbabelTasksCancelAndFail() throws Exception {
		SequencialQueue queue = new SequencialQueue();
		queue.start();
		Probe running = new Probe(null);
		Probe queued = new Probe(null);
		Probe failing = new Probe(new IOException("no device"));
		queue.enqueue(running);
		queue.enqueue(queued);
		queue.enqueue(failing);
		// Waits until the first task is executing, so that cancelCurrent below reaches it rather
		// than an idle queue.
		for (int i = 0; i < 100 && !running.ran; i++) {
			Thread.sleep(50);
		}
		// Cancelled while still queued; it must never run and only reports the cancel attempt and
		// cancelled events.
		queued.cancel();
		queue.cancelCurrent();
		// The failing task runs last, so its second event shows the queue has handled all three.
		for (int i = 0; i < 100 && failing.events.size() < 2; i++) {
			Thread.sleep(50);
		}
		queue.stop();
		// 0 begin, 2 cancel attempt, 3 cancelled, 4 failed: never 1 end
		assertEquals("[0, 2, 3]", running.types());
		assertFalse(queued.ran);
		assertEquals("[2, 3]", queued.types());
		assertEquals("[0, 4]", failing.types());
		// The failure event must carry the exact exception the task threw.
		assertSame(failing.failure, failing.events.get(1).getExcp());
	}

	/**
	 * Opens the wizard as GPSUploadDataExtension does, chooses kind, all or the selection and the
	 * field LABEL for the names, and presses Finish; then waits for the device's new GPX.
	 */
	private static Document upload(File device, FLyrVect lyr, boolean gpsbabel, String kind, boolean selected)
			throws Exception {
		if (device == usb) {
			// The gpsbabel device is reset before each upload so earlier tests do not add to its
			// content.
			Files.write(usb.toPath(), MEMORY.getBytes("UTF-8"));
		}
		String before = device == null ? null : new String(Files.readAllBytes(device.toPath()), "UTF-8");
		// The wizard is built and driven on the event thread; checked exceptions are wrapped
		// because the Runnable cannot throw them.
		SwingUtilities.invokeAndWait(() -> {
			try {
				SimpleWizard w = new SimpleWizard(new ImageIcon());
				JWizardComponents wc = w.getWizardComponents();
				wc.setFinishAction(gpsbabel ? new GpsBabelUploadWizardFinishAction(GPSDriver.getInstance(), lyr, null, w)
						: new GPSUploadWizardFinishAction(GPSDriver.getInstance(), lyr, null, w));
				wc.addWizardPanel(new UploadData1(wc, lyr));
				wc.addWizardPanel(new UploadData2(wc, lyr));
				wc.addWizardPanel(new UploadData3(wc, lyr));
				PluginServices.getMDIManager().addWindow(w);
				// Buttons are matched by their text, so kind is one of the page's button texts
				// such as tracks, routes or waypoints.
				find(wc.getWizardPanel(0), AbstractButton.class, kind).doClick();
				find(wc.getWizardPanel(0), AbstractButton.class, selected ? "include_just_selected_elements" : "include_all").doClick();
				wc.getNextButton().doClick();
				// The first combo box on the second page picks the field whose values name the
				// uploaded elements.
				find(wc.getWizardPanel(1), JComboBox.class, null).setSelectedItem("LABEL");
				wc.getNextButton().doClick();
				wc.getFinishButton().doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Waits up to about 10 s for content that differs from before and ends with the closing
		// gpx tag, so a half-written file is not parsed; a null device returns at once.
		for (int i = 0; device != null; i++) {
			String now = new String(Files.readAllBytes(device.toPath()), "UTF-8");
			if (!now.equals(before) && now.trim().endsWith("</gpx>")) {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(device);
			}
			assertTrue("the device is unchanged", i < 100);
			Thread.sleep(100);
		}
		return null;
	}

	/** A shapefile layer with the fields CODE (number i) and LABEL ("F" + i), read back as the user opens it. */
	private static FLyrVect layer(String name, IProjection crs, int type, IGeometry... geoms) throws Exception {
		File f = new File(tmp.getRoot(), name + ".shp");
		SHPLayerDefinition def = new SHPLayerDefinition();
		def.setFile(f);
		def.setName(name);
		def.setShapeType(type);
		def.setProjection(crs);
		FieldDescription[] fields = { new FieldDescription(), new FieldDescription() };
		for (int i = 0; i < 2; i++) {
			fields[i].setFieldName(i == 0 ? "CODE" : "LABEL");
			fields[i].setFieldType(i == 0 ? Types.INTEGER : Types.VARCHAR);
			fields[i].setFieldLength(10);
		}
		def.setFieldsDesc(fields);
		// The shapefile is written and closed before the layer is read back through the named
		// driver, as a layer a user opens.
		ShpWriter w = new ShpWriter();
		w.initialize(def);
		w.preProcess();
		for (int i = 0; i < geoms.length; i++) {
			// Each feature gets CODE i and LABEL "F" + i, which the name assertions rely on.
			w.process(new DefaultFeature(geoms[i], new Value[] { ValueFactory.createValue(i), ValueFactory.createValue("F" + i) }, "" + i));
		}
		w.postProcess();
		return (FLyrVect) LayerFactory.createLayer(f.getName(), "solveLin shp driver", f, crs);
	}

	/** A polyline with Z, one part per array of x, y, z, x, y, z... */
	private static IGeometry line(double[]... parts) {
		// Each part starts with moveTo and its other vertices use lineTo; zs collects one z per
		// vertex across all parts, so the two-part line above gives 5, 6, 7, 8.
		GeneralPathX path = new GeneralPathX();
		List<Double> zs = new ArrayList<Double>();
		for (double[] part : parts) {
			path.moveTo(part[0], part[1]);
			for (int i = 0; i < part.length; i += 3) {
				if (i > 0) {
					path.lineTo(part[i], part[i + 1]);
				}
				zs.add(part[i + 2]);
			}
		}
		return ShapeFactory.createPolyline3D(path, zs.stream().mapToDouble(Double::doubleValue).toArray());
	}

	/** A ring whose path ends with SEG_CLOSE, already in the GPS CRS. */
	private static class Ring implements IGeometry {
		public int getGeometryType() {
			return FShape.LINE;
		}

		/**
		 * A new triangle path is built on each call, so every iterator starts at the first point;
		 * the layer's CRS is EPSG:4326, which gives these coordinates in degrees.
		 */
		public PathIterator getPathIterator(AffineTransform at) {
			Path2D.Double p = new Path2D.Double();
			p.moveTo(-0.3, 39.4);
			p.lineTo(-0.2, 39.4);
			p.lineTo(-0.2, 39.5);
			p.closePath();
			return p.getPathIterator(at);
		}

		public void reProject(ICoordTrans ct) {
			// Throws, so this test fails if the upload reprojects this geometry.
			throw new UnsupportedOperationException();
		}

		public IGeometry cloneGeometry() {
			// Returns itself; nothing in the object changes, since each path is built anew.
			return this;
		}
	}

	/** A task noting its events: it throws failure, or runs until cancelled. */
	private static class Probe extends AbstractTask {
		/**
		 * Copy-on-write because the queue's thread adds events while the test thread reads them.
		 */
		final List<TaskEvent> events = new CopyOnWriteArrayList<TaskEvent>();
		final Exception failure;
		/**
		 * Volatile so the test thread sees the flag set by the queue's thread.
		 */
		volatile boolean ran;

		Probe(Exception failure) {
			this.failure = failure;
			addObserver(e -> events.add(e));
		}

		protected void doExecute() throws Exception {
			ran = true;
			// Spins in 10 ms steps on the inherited cancelled flag; a task with a failure throws
			// at once instead.
			while (failure == null && !cancelled) {
				Thread.sleep(10);
			}
			throw failure != null ? failure : new CancelledException(this);
		}

		public String getID() {
			return "probe";
		}

		String types() {
			return events.stream().map(TaskEvent::getType).collect(Collectors.toList()).toString();
		}
	}

	/** The names of the elements tag (their own name child). */
	private static String names(Document gpx, String tag) {
		List<String> names = new ArrayList<String>();
		NodeList l = gpx.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++) {
			// Only direct name children count, so a trk's name is not mixed with its trkpt names.
			for (Node c = l.item(i).getFirstChild(); c != null; c = c.getNextSibling()) {
				if ("name".equals(c.getNodeName())) {
					names.add(c.getTextContent().trim());
				}
			}
		}
		return names.toString();
	}

	/** Point index of the elements tag is at lat/lon (within 100 m) with that ele (null: none). */
	private static void assertPoint(Document gpx, String tag, int index, double lat, double lon, String ele) {
		Element pt = (Element) gpx.getElementsByTagName(tag).item(index);
		// 1e-3 degrees is the 100 m tolerance.
		assertEquals(lat, Double.parseDouble(pt.getAttribute("lat")), 1e-3);
		assertEquals(lon, Double.parseDouble(pt.getAttribute("lon")), 1e-3);
		NodeList e = pt.getElementsByTagName("ele");
		// The elevation is parsed and printed back as a double, so text such as 10 or 10.000
		// compares as 10.0.
		assertEquals(ele, e.getLength() == 0 ? null : String.valueOf(Double.parseDouble(e.item(0).getTextContent())));
	}

	/** The gpsbabel progress dialog closes (within 5 s). */
	private static void assertProgressClosed() throws InterruptedException {
		// Polls up to 50 times at 100 ms for a showing dialog with this title.
		for (int i = 0; Arrays.stream(Window.getWindows()).anyMatch(
				w -> w.isShowing() && w instanceof Dialog && "Exporting_to_GPS___".equals(((Dialog) w).getTitle())); i++) {
			assertTrue("the progress dialog is still open", i < 50);
			Thread.sleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Component c, Class<T> type, String text) {
		// A non-null text assumes the match is a button, since only AbstractButton text is read;
		// null matches the first component of type.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return (T) c;
		}
		// A component that is not a container has no children to search.
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T found = find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
