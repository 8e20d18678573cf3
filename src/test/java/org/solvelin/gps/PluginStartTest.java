/*
 * Starts the full application through its launcher with a temporary home directory and checks the
 * result. It checks that the GPS extensions exist and that the driver maps each protocol name to
 * its data processor class. It then runs the host's Add-layer action and searches every open
 * window's component tree for the GPS download tab.
 */
package org.solvelin.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.iver.andami.Launcher;
import com.iver.andami.PluginServices;
import com.iver.andami.ui.mdiManager.IWindow;
import com.iver.cit.solvelin.AddLayer;

import java.awt.Component;
import java.awt.Container;

import org.dinopolis.gpstool.gpsinput.GPSSimulationDataProcessor;
import org.dinopolis.gpstool.gpsinput.garmin.GPSGarminDataProcessor;
import org.dinopolis.gpstool.gpsinput.nmea.GPSNmeaDataProcessor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.gui.TracksAndWaypoints;

/**
 * The plug-in start: the launcher creates and initializes the extensions that config.xml names.
 */
public class PluginStartTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void launcherStartsTheExtensionsOfTheDescriptor() throws Exception {
		// The home property must be set before Launcher.main, which reads it while starting; the
		// temporary folder keeps the run away from any real user settings.
		System.setProperty("solvelin.home", home.getRoot().getPath());
		Launcher.main(new String[0]);

		assertNotNull(PluginServices.getExtension(GPSExtension.class));
		assertNotNull(PluginServices.getExtension(GPSPointerExtension.class));
		assertNotNull(PluginServices.getExtension(GPSUploadDataExtension.class));
		// Both "Sirf" and "Simulation" are expected to map to the simulation processor, so a
		// receiver named Sirf is read through that class.
		assertEquals(GPSNmeaDataProcessor.class, GPSDriver.DataProcessors.get("NMEA"));
		assertEquals(GPSGarminDataProcessor.class, GPSDriver.DataProcessors.get("Garmin"));
		assertEquals(GPSSimulationDataProcessor.class, GPSDriver.DataProcessors.get("Sirf"));
		assertEquals(GPSSimulationDataProcessor.class, GPSDriver.DataProcessors.get("Simulation"));

		// The host's Add-layer dialog offers the GPS download tab.
		PluginServices.getExtension(AddLayer.class).execute("ADD_LAYER");
		// The result is ORed over all windows, so the tab may sit in any of them; windows that are
		// not AWT components cannot hold it and are skipped.
		boolean found = false;
		for (IWindow w : PluginServices.getMDIManager().getAllWindows()) {
			found |= w instanceof Component && contains((Component) w, TracksAndWaypoints.class);
		}
		assertTrue(found);
	}

	/**
	 * Depth-first search of the component tree; it returns at the first instance of type and gives
	 * false for a leaf that does not match.
	 */
	private static boolean contains(Component c, Class<?> type) {
		if (type.isInstance(c)) {
			return true;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				if (contains(child, type)) {
					return true;
				}
			}
		}
		return false;
	}
}
