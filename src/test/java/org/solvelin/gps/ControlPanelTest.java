/*
 * Drives the shared GPS control panel through the Swing event thread. command picks a protocol in
 * whichever combo box lists it, runs extra settings, and fires a command on the panel. status
 * reads the status table back as a field-to-value map. The tests check three behaviours: a
 * simulation file feeds changing positions until Stop; a gpsbabel protocol enables the upload
 * extension only for an active non-polygon layer and opens its three-page wizard; pressing Enter
 * in the file field persists the absolute path. The panel and the temporary folder are static and
 * shared by every test in the class.
 */
package org.solvelin.gps;

import static org.junit.Assert.*;
import static org.solvelin.gps.DownloadTest.find;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

import javax.swing.*;
import javax.swing.table.TableModel;

import com.iver.andami.PluginServices;
import com.iver.andami.ui.mdiManager.IWindow;
import com.iver.cit.solvelin.fmap.MapContext;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.layers.FLayers;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.gui.simpleWizard.SimpleWizard;
import com.iver.cit.solvelin.project.documents.view.ProjectView;
import com.iver.cit.solvelin.project.documents.view.gui.View;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.fmp.ShpUtils;
import org.solvelin.gps.driver.gpsbabel.GpsBabelUploadWizardFinishAction;
import org.solvelin.gps.gui.GPSControlPanel;

/**
 * The GPS control panel: which protocols Start starts, what Stop clears, what is stored; and when
 * the protocol lets the upload be offered.
 */
public class ControlPanelTest {
	/**
	 * One folder for the whole class, holding the plugin home and every file the tests write;
	 * JUnit removes it after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set once in plugin() and reused by each test, so protocol changes made by one test stay on
	 * the panel.
	 */
	static GPSControlPanel panel;

	@BeforeClass
	public static void plugin() throws Exception {
		// The home property is set before initialize() runs, so the extension sees the temporary
		// home when it starts.
		System.setProperty("solvelin.home", tmp.newFolder("home").getPath());
		new GPSExtension().initialize();
		// getInstance builds Swing components, so it is called on the event dispatch thread and
		// waited for.
		SwingUtilities.invokeAndWait(() -> panel = GPSControlPanel.getInstance());
	}

	@Test
	public void simulationPlaysTheChosenFileUntilStop() throws Exception {
		File f = tmp.newFile("walk.nmea");
		// Three sentences whose fixes lie at different positions; the simulation replays them,
		// which is what lets the position row change.
		Files.write(f.toPath(), ("$GPGGA,120000,3928.200,N,00022.500,W,1,08,0.9,15.3,M,50.0,M,,*67\r\n"
				+ "$GPRMC,120000,A,3928.200,N,00022.500,W,12.5,45.0,010524,,,A*63\r\n"
				+ "$GPGGA,120001,3928.260,N,00022.420,W,1,07,0.9,17.8,M,50.0,M,,*65\r\n").getBytes());
		// The simulation reads its file from the text field sharing a parent with the "browse"
		// button, so the path is typed there before Start fires.
		command("Simulation", GPSControlPanel.START_GPS_COMMAND, () -> {
			JButton browse = find(panel, JButton.class).stream().filter(b -> "browse".equals(b.getText())).findFirst().get();
			find(browse.getParent(), JTextField.class).get(0).setText(f.getPath());
		});
		Set<String> positions = new HashSet<String>(); // the position row follows the fixes
		// Polls up to 60 times at 100 ms, about 6 s, collecting distinct GEO_position values and
		// skipping nulls; it stops once two differ.
		for (int i = 0; i < 60 && positions.size() < 2; i++, Thread.sleep(100))
			Optional.ofNullable(status().get("GEO_position")).ifPresent(positions::add);
		assertEquals(2, positions.size());
		Map<String, String> status = status();
		// Both values are joined into one string, so a failure shows protocol and file together.
		assertEquals("Simulation " + f.getAbsolutePath(), status.get("protocol") + " " + status.get("filename"));
		assertTrue(GPSDriver.getInstance().isReady());

		command("Simulation", GPSControlPanel.STOP_GPS_COMMAND, () -> {});
		// The driver does not stop at once: up to 30 polls of 100 ms wait for isReady to turn
		// false.
		for (int i = 0; i < 30 && GPSDriver.getInstance().isReady(); i++)
			Thread.sleep(100);
		assertFalse(GPSDriver.getInstance().isReady());
	}

	@Test
	public void aGpsBabelProtocolOffersTheUploadOfOneNonPolygonLayerUntilStop() throws Exception {
		GPSUploadDataExtension upload = new GPSUploadDataExtension();
		View view = (View) new ProjectView("View 1", new MapContext(CRSFactory.getCRS("EPSG:4326"))).createWindow();
		PluginServices.getMDIManager().addWindow(view);
		FLayers layers = view.getMapControl().getMapContext().getLayers();
		// Start with this protocol sets the panel's protocol, yet upload stays disabled while the
		// view has no layer.
		command("Garmin USB", GPSControlPanel.START_GPS_COMMAND, () -> {});
		assertEquals("Garmin USB", panel.getProtocol());
		assertFalse("no layer to upload", upload.isEnabled());
		FLyrVect polygons = ShpUtils.createPolygonShp(tmp.newFile("p.shp"), CRSFactory.getCRS("EPSG:4326"));
		layers.addLayer(polygons);
		polygons.setActive(true);
		assertFalse("a polygon layer", upload.isEnabled());
		// The polygon layer is deactivated again, so only the line layer is active when the upload
		// is checked.
		polygons.setActive(false);
		FLyrVect lines = ShpUtils.createLineShp(tmp.newFile("l.shp"), CRSFactory.getCRS("EPSG:4326"));
		layers.addLayer(lines);
		lines.setActive(true);
		// Starting a different gpsbabel protocol keeps the upload enabled for the active line
		// layer.
		command("Magellan", GPSControlPanel.START_GPS_COMMAND, () -> {});
		assertTrue(upload.isEnabled());
		// execute opens the wizard as an MDI window, so it runs on the event thread; the open
		// windows are then scanned for it.
		SwingUtilities.invokeAndWait(() -> upload.execute("UPLOAD_LAYER_TO_GPS"));
		List<SimpleWizard> wizards = new ArrayList<SimpleWizard>(); // one, of three pages, by gpsbabel
		for (IWindow w : PluginServices.getMDIManager().getAllWindows())
			if (w instanceof SimpleWizard)
				wizards.add((SimpleWizard) w);
		assertEquals(1, wizards.size());
		assertEquals(3, wizards.get(0).getWizardComponents().getWizardPanelList().size());
		assertTrue(wizards.get(0).getWizardComponents().getFinishAction() instanceof GpsBabelUploadWizardFinishAction);

		command("Magellan", GPSControlPanel.STOP_GPS_COMMAND, () -> {});
		assertNull(panel.getProtocol()); // downloads and uploads go to GPSDriver again
		assertFalse("GPSDriver is not started", upload.isEnabled());
	}

	@Test
	public void enterInTheFileFieldStoresTheFileWhateverTheProtocol() throws Exception {
		// An empty command string is passed so the panel starts nothing; only the field's own
		// listener reacts when postActionEvent simulates Enter.
		command("NMEA", "", () -> {
			JButton browse = find(panel, JButton.class).stream().filter(b -> "browse".equals(b.getText())).findFirst().get();
			JTextField field = find(browse.getParent(), JTextField.class).get(0);
			field.setText("walk.nmea");
			field.postActionEvent();
		});
		// The relative name is stored resolved against the working directory, under the same key
		// whatever the protocol.
		assertEquals(new File("walk.nmea").getAbsolutePath(),
				PluginServices.getPluginServices(panel).getPersistentXML().getStringProperty("gps-simulation-filename"));
	}

	/** Chooses the protocol on the configuration tab, sets the rest, and presses the button. */
	static void command(String protocol, String command, Runnable settings) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The protocol combo is the one whose model lists the name; the cast expects each
			// combo on the panel to use a DefaultComboBoxModel.
			find(panel, JComboBox.class).stream().filter(c -> ((DefaultComboBoxModel<?>) c.getModel()).getIndexOf(protocol) >= 0)
					.findFirst().get().setSelectedItem(protocol);
			settings.run();
			// The command goes straight to actionPerformed, not through a button, so no button
			// needs to be found.
			panel.actionPerformed(new ActionEvent(panel, 0, command));
		});
	}

	/** The general tab's status table, field to last reading. */
	static Map<String, String> status() throws Exception {
		Map<String, String> out = new HashMap<String, String>();
		SwingUtilities.invokeAndWait(() -> {
			// The first JTable in depth-first order is the status table; column 0 holds the field
			// and column 1 its last value.
			TableModel m = find(panel, JTable.class).get(0).getModel();
			for (int r = 0; r < m.getRowCount(); r++)
				out.put((String) m.getValueAt(r, 0), (String) m.getValueAt(r, 1));
		});
		return out;
	}
}
