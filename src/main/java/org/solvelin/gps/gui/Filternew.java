package org.solvelin.gps.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and shapefiles (.shp, any case).
 */
public class Filternew extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".shp");
	}

	public String getDescription() {
		return "Shapefile (*.shp)";
	}
}
