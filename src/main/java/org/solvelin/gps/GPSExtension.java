/*
 * Registers the GPS protocol handlers, the progress icon and the tracks-and-waypoints wizard when
 * the plugin starts. It opens the GPS control panel when asked, and hands out shared map symbols
 * for GPS features. The four protocol names registered with GPSDriver map "Sirf" and "Simulation"
 * to the same simulation processor class. Each static symbol is built on first request and then
 * reused by every caller.
 */
package org.solvelin.gps;

import com.iver.andami.PluginServices;
import com.iver.andami.plugins.Extension;
import com.iver.cit.solvelin.AddLayer;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;

import java.awt.Color;
import java.io.File;

import org.dinopolis.gpstool.gpsinput.GPSSimulationDataProcessor;
import org.dinopolis.gpstool.gpsinput.garmin.GPSGarminDataProcessor;
import org.dinopolis.gpstool.gpsinput.nmea.GPSNmeaDataProcessor;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.gui.GPSControlPanel;
import org.solvelin.gps.gui.ProgressJPanel;
import org.solvelin.gps.gui.TracksAndWaypoints;

public class GPSExtension extends Extension {

	/**
	 * Each cached symbol stays null until its getter first runs, and is then shared by all
	 * callers.
	 */
	protected static FSymbol waypointSymbol = null;
	protected static FSymbol routeSymbol = null;
	protected static FSymbol trackSymbol = null;
	protected static FSymbol multiSymbol = null;

	public void execute(String actionCommand) {

		// Only the "GPS_CONTROL_PANEL" command acts; any other string is ignored, and a null
		// command would throw from equals.
		if (actionCommand.equals("GPS_CONTROL_PANEL")) {
			PluginServices.getMDIManager().addWindow(GPSControlPanel.getInstance());
		}
	}

	public boolean isEnabled() {

		return true;
	}

	public boolean isVisible() {
		// TODO: hacer disponible la opción solamente cuando hay un gps conectado

		return true;
	}

	public void initialize() {
		GPSDriver.addSupportedProtocol("NMEA", GPSNmeaDataProcessor.class);
		GPSDriver.addSupportedProtocol("Garmin", GPSGarminDataProcessor.class);
		GPSDriver.addSupportedProtocol("Sirf", GPSSimulationDataProcessor.class);
		GPSDriver.addSupportedProtocol("Simulation", GPSSimulationDataProcessor.class);

		// The icon is found through the plugin's class loader and handed over as a File built from
		// the resource URL's path part.
		ProgressJPanel.setProgressIcon(new File(this.getClass().getClassLoader().getResource(
				"images/progress.gif").getFile()));

		AddLayer.addWizard(TracksAndWaypoints.class);
	}

	/**
	 * Devuelve un FSymbol para los waypoints.
	 */
	public static FSymbol getWaypointSymbol() {
		if (waypointSymbol == null) {
			// Built on first use: a red point symbol for waypoints; later calls return this same
			// instance.
			waypointSymbol = new SymbolNew(FShape.POINT, Color.RED);
		}
		return waypointSymbol;
	}

	/**
	 * Devuelve un FSymbol para las rutas.
	 */
	public static FSymbol getRouteSymbol() {
		if (routeSymbol == null) {
			routeSymbol = new SymbolNew(FShape.LINE, Color.GRAY);
		}
		return routeSymbol;
	}

	/**
	 * Devuelve un FSymbol para los tracks.
	 */
	public static FSymbol getTrackSymbol() {
		if (trackSymbol == null) {
			trackSymbol = new SymbolNew(FShape.LINE, Color.BLUE);
		}
		return trackSymbol;
	}

	/**
	 * Uses the same lazy pattern as the other getters, here for FShape.MULTI geometries drawn in
	 * red.
	 */
	public static FSymbol getMultiSymbol() {
		if (multiSymbol == null) {
			multiSymbol = new SymbolNew(FShape.MULTI, Color.RED);
		}
		return multiSymbol;
	}
}
