/*
 * Tests the GPS position pointer and the preferred CRS transformations. The first test feeds NMEA
 * fixes through a named pipe into the driver. It checks that each fix appears as one point graphic
 * in the active view's EPSG:23030 coordinates, until the pointer tool is switched off. The second
 * test drives the transformation chooser and checks three things: the choice is stored in
 * crs/user_4326.trans next to other entries, later panels and conversions reuse it, and lookups
 * fall back to 4326.trans. setAside and restore run around each test so that the user file starts
 * absent and the earlier content returns afterwards.
 */
package org.solvelin.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.MapContext;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.layers.GraphicLayer;
import com.iver.cit.solvelin.project.documents.view.ProjectView;
import com.iver.cit.solvelin.project.documents.view.gui.View;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.*;

import org.cresques.cts.IProjection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solvelin.crs.gui.panels.ProjChooserPanel;
import org.solvelin.gps.crs.CrsTransformationFactory;
import org.solvelin.gps.crs.CrsTransformationPanel;
import org.solvelin.gps.driver.device.GPSDriver;

/**
 * The GPS position on the view and the preferred CRS transformations. Expected EPSG:23030 points
 * are cs2cs's (PROJ 9) for proj4j's EPSG:23030 parameters (ED50, +towgs84=-87,-98,-121).
 */
public class PointerAndCrsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Source and target of every transformation here: GPS fixes arrive in EPSG:4326, and the views
	 * and expected coordinates are in EPSG:23030.
	 */
	private final IProjection wgs84 = CRSFactory.getCRS("EPSG:4326");
	private final IProjection ed50Utm30 = CRSFactory.getCRS("EPSG:23030");
	/**
	 * Set by setAside for every test; savedUserTrans stays null when the plug-in had no user file,
	 * so restore only deletes.
	 */
	private File userTrans;
	private byte[] savedUserTrans;

	/** crs/user_4326.trans of the plug-in directory is set aside, and restored after. */
	@Before
	public void setAside() throws Exception {
		// The file lives under the plug-in's own base directory, not the temporary folder, so a
		// test that writes it would otherwise change the installed settings.
		userTrans = new File(PluginServices.getPluginServices(this).getClassLoader().getBaseDir(), "crs/user_4326.trans");
		if (userTrans.exists()) {
			savedUserTrans = Files.readAllBytes(userTrans.toPath());
			assertTrue(userTrans.delete());
		}
	}

	@After
	public void restore() throws Exception {
		// Deleted unconditionally, since either test may have created it; the saved bytes, if any,
		// are written back after that.
		userTrans.delete();
		if (savedUserTrans != null) {
			Files.write(userTrans.toPath(), savedUserTrans);
		}
	}

	@Test(timeout = 60000)
	public void pointerDrawsEachFixInTheViewCrsUntilSwitchedOff() throws Exception {
		new GPSExtension().initialize();
		GPSPointerExtension pointer = new GPSPointerExtension();
		pointer.initialize();
		View view = (View) new ProjectView("View 1", new MapContext(ed50Utm30)).createWindow();
		PluginServices.getMDIManager().addWindow(view);
		GraphicLayer graphics = view.getMapControl().getMapContext().getGraphicsLayer();
		// The entry stays hidden until the driver reports readiness, so it is checked before any
		// receiver exists.
		assertFalse("no entry before the GPS is ready", pointer.isVisible());

		// An NMEA receiver on a file device: a named pipe, each fix arriving when written.
		File pipe = new File(tmp.getRoot(), "gps.nmea");
		// mkfifo is a POSIX command, so this test needs a system that provides it; exit code 0
		// means the pipe was created.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		// Opening the FIFO read-write does not block waiting for a reader on Linux, and keeping it
		// open stops the driver from seeing end of file between fixes.
		try (RandomAccessFile receiver = new RandomAccessFile(pipe, "rw")) {
			GPSDriver drv = GPSDriver.getInstance();
			drv.start("NMEA", null, -1, pipe.getPath(), 1000, null);
			// 3928.2000,N,00022.5000,W is 39° 28.2' N, 0° 22.5' W, that is 39.47, -0.375: the same
			// point assertConverted converts to 725912.224, 4372429.857.
			send(receiver, "3928.2000,N,00022.5000,W");
			// Waits until the driver is ready and has decoded at least one fix; only then should
			// the pointer entry become visible.
			while (!drv.isReady() || drv.getPosition() == null) {
				Thread.sleep(50);
			}
			assertTrue(pointer.isVisible());
			pointer.execute("GPS_POINTER_TOOL");
			// The current position, then each new fix.
			awaitPoint(graphics, 725912.224, 4372429.857);
			send(receiver, "3928.5000,N,00022.2000,W");
			awaitPoint(graphics, 726326.189, 4372997.426);
			// Switched on and off in another view: this one goes on following the fixes.
			View other = (View) new ProjectView("View 2", new MapContext(ed50Utm30)).createWindow();
			PluginServices.getMDIManager().addWindow(other);
			assertTrue(pointer.isVisible());
			pointer.execute("GPS_POINTER_TOOL");
			pointer.execute("GPS_POINTER_TOOL");
			// Adds the first view again before the next fix; that fix must still be drawn in the
			// first view's graphics layer, even though the tool was toggled in the second view.
			PluginServices.getMDIManager().addWindow(view);
			send(receiver, "4025.0080,N,00342.2280,W");
			awaitPoint(graphics, 440392.164, 4474463.835);

			pointer.execute("GPS_POINTER_TOOL");
			// Switching off removes the current point at once, before any further fix arrives.
			assertEquals(0, graphics.getNumGraphics());
			send(receiver, "4123.2440,N,00210.1160,E");
			// 00210.1160,E gives 2 + 10.116 / 60 = 2.1686 degrees, so this waits until the driver
			// has decoded the fix just sent.
			while (Math.abs(drv.getPosition().getLongitude() - 2.1686) > 1e-9) {
				Thread.sleep(50);
			}
			// The driver already holds the new fix; the pause leaves the pointer time to draw it,
			// so the empty layer shows that nothing was drawn after switch-off.
			Thread.sleep(1500);
			assertEquals("switched off: no fix is drawn", 0, graphics.getNumGraphics());
		}
	}

	@Test(timeout = 60000)
	public void chosenTransformationIsStoredAndUsedAgain() throws Exception {
		// An entry for another target, kept when the choice for EPSG:23030 is stored.
		Files.write(userTrans.toPath(), "25830=EPSG\\:4326\n".getBytes(StandardCharsets.ISO_8859_1));
		CrsTransformationPanel panel = new CrsTransformationPanel(wgs84, ed50Utm30);
		assertEquals("EPSG:4326", panel.getSourceProjection().getFullCode());
		List<PropertyChangeEvent> events = new CopyOnWriteArrayList<PropertyChangeEvent>();
		panel.addPropertyChangeListener(CrsTransformationPanel.TRANSFORMATION_CHANGED_PROP, events::add);

		String chosen = "EPSG:4326:proj@+towgs84=-3,9,-1";
		choose(panel, chosen);
		while (events.isEmpty()) {
			Thread.sleep(50);
		}
		// The old value is the panel's initial source, the plain EPSG:4326 code checked above.
		assertEquals("EPSG:4326", events.get(0).getOldValue());
		assertEquals(chosen, events.get(0).getNewValue());
		Properties stored = new Properties();
		// Decoded as ISO-8859-1, the encoding the entries were written in, then parsed as
		// properties so escapes such as \: are undone.
		stored.load(new StringReader(new String(Files.readAllBytes(userTrans.toPath()), StandardCharsets.ISO_8859_1)));
		assertEquals(chosen, stored.getProperty("23030"));
		assertEquals("EPSG:4326", stored.getProperty("25830"));

		// A new panel for the same pair starts from the stored choice rather than plain EPSG:4326.
		assertEquals(chosen, new CrsTransformationPanel(wgs84, ed50Utm30).getSourceProjection().getFullCode());
		// cs2cs: +proj=longlat +ellps=WGS84 +towgs84=-3,9,-1 to EPSG:23030's parameters.
		assertConverted(725921.169, 4372431.291);

		// An entry that names no CRS is not usable: the direct transformation.
		Files.write(userTrans.toPath(), "23030=EPSG\\:999999999\n".getBytes(StandardCharsets.ISO_8859_1));
		// These are the plain EPSG:4326 to EPSG:23030 values the pointer test expects, so the
		// unusable entry is ignored.
		assertConverted(725912.224, 4372429.857);
		// Each lookup closes the files it reads.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 200; i++) {
			CrsTransformationFactory.toProjected(ed50Utm30);
		}
		assertTrue(new File("/proc/self/fd").list().length <= open + 5);

		// The default file's entry, where the user file has none for the target.
		File defaults = new File(userTrans.getParentFile(), "4326.trans");
		Files.write(userTrans.toPath(), "25830=EPSG\\:4326\n".getBytes(StandardCharsets.ISO_8859_1));
		// The user file still has an entry for 25830, but none for 23030, so the 23030 lookup must
		// reach this file.
		Files.write(defaults.toPath(), ("23030=" + chosen + "\n").getBytes(StandardCharsets.ISO_8859_1));
		try {
			assertEquals(chosen, new CrsTransformationPanel(wgs84, ed50Utm30).getSourceProjection().getFullCode());
			assertConverted(725921.169, 4372431.291);
		} finally {
			// Removed in finally so the default file does not outlive a failing assertion.
			defaults.delete();
		}
	}

	private void assertConverted(double x, double y) {
		// Converts the point 39.47 N, 0.375 W with whatever transformation the factory currently
		// prefers for 4326 to 23030; 0.01 m tolerance.
		Point2D p = CrsTransformationFactory.getSensibleTransformation(wgs84, ed50Utm30)
				.convert(new Point2D.Double(-0.375, 39.47), null);
		assertEquals(x, p.getX(), 0.01);
		assertEquals(y, p.getY(), 0.01);
	}

	/** Presses the chooser's button, types the code into its dialog and presses OK (the first button). */
	private static void choose(CrsTransformationPanel panel, String code) throws Exception {
		// doClick opens a modal dialog; posting it with invokeLater keeps the test thread free to
		// find and fill that dialog while the event thread is blocked in it.
		SwingUtilities.invokeLater(find(panel, ProjChooserPanel.class).getJBtnChangeProj()::doClick);
		// Polls every 50 ms with no limit of its own; the test's 60 s timeout ends a wait for a
		// dialog that never shows.
		while (true) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null) {
					// The text field and button are the first found in depth-first order, and both
					// are touched on the event thread.
					SwingUtilities.invokeAndWait(() -> {
						find(w, JTextField.class).setText(code);
						find(w, JButton.class).doClick();
					});
					return;
				}
			}
		}
	}

	/**
	 * Depth-first; returns the first component of type, or null when the tree has none.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Writes one fix (GGA and RMC) at that NMEA position (ddmm.mmmm,N,dddmm.mmmm,W). */
	private static void send(RandomAccessFile receiver, String pos) throws Exception {
		// Both sentences carry the same position; GGA has fix quality 1 and 8 satellites, and RMC
		// has status A.
		for (String body : new String[] { "GPGGA,120000.00," + pos + ",1,08,0.9,15.0,M,50.0,M,,",
				"GPRMC,120000.00,A," + pos + ",10.0,45.0,010124,,,A" }) {
			// The NMEA checksum is the XOR of every character between $ and *, written as two
			// uppercase hex digits; here body excludes both.
			int sum = 0;
			for (char c : body.toCharArray()) {
				sum ^= c;
			}
			receiver.write(String.format("$%s*%02X\r\n", body, sum).getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** Waits up to 10 s for one graphic: a point at x, y with the pointer symbol. */
	private static void awaitPoint(GraphicLayer gl, double x, double y) throws Exception {
		// Loops every 20 ms; c[0] stays 0 unless exactly one graphic exists, so the loop ends only
		// when x matches within 0.01 or 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(20)) {
			synchronized (gl) {
				double[] c = new double[6];
				if (gl.getNumGraphics() == 1) {
					gl.getGraphic(0).getGeom().getPathIterator(null).currentSegment(c);
				}
				// On timeout the assertions below fail with the count or coordinates actually
				// found.
				if (System.currentTimeMillis() > end || Math.abs(c[0] - x) < 0.01) {
					assertEquals(1, gl.getNumGraphics());
					assertEquals(x, c[0], 0.01);
					assertEquals(y, c[1], 0.01);
					// The graphic must use the pointer's shared symbol, looked up through the
					// layer by the graphic's symbol id.
					assertEquals(GPSPointerExtension.getGPSPointerSymbol(), gl.getSymbol(gl.getGraphic(0).getIdSymbol()));
					return;
				}
			}
		}
	}
}
