package org.solvelin.gps.gui.wizard;

/**
 * The choices of the upload wizard pages, shared by the finish actions that upload a layer to a
 * GPS device.
 */
public interface UploadWizardFinishAction {

	/** Transfer modes of setMode. */
	public final static int MODE_TRACKS = 1;
	public final static int MODE_WAYPOINTS = 2;
	public final static int MODE_TRACKS_AND_WAYPOINTS = 3;
	public final static int MODE_ROUTES = 4;

	/**
	 * Sets the layer field of each GPX field: index 0 the name, index 1 the comment; -1 for none.
	 */
	public void setFieldMapping(int[] fieldMapping);

	/** Uploads only the selected features (all of them when the selection is empty). */
	public void setFlagSelectedFeatures(boolean flag);

	/** 1 tracks, 2 waypoints, 3 tracks and waypoints, 4 routes. */
	public void setMode(int mode);
}
