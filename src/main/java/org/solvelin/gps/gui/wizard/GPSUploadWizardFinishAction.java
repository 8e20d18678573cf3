package org.solvelin.gps.gui.wizard;

import com.iver.andami.PluginServices;
import com.iver.andami.messages.NotificationManager;
import com.iver.cit.solvelin.fmap.MapContext;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.gui.simpleWizard.SimpleWizard;

import java.util.Date;

import jwizardcomponent.FinishAction;

import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.writer.GPSAbstractUploader;
import org.solvelin.gps.taskplanning.GPSTaskEvent;
import org.solvelin.gps.taskplanning.GPSTaskObserver;

/**
 * Upload wizard finish action for the devices GPSDriver talks to: reads the layer's features into
 * waypoints, tracks or routes and queues their upload; a failed upload is reported when its task
 * fails.
 */
public class GPSUploadWizardFinishAction extends FinishAction
	implements UploadWizardFinishAction, GPSTaskObserver
{
	/** GPS device that stores the data. */
	private GPSDriver gps;
	/** Source layer. */
	private FLyrVect sourceLayer;
	/** Field mapping scheme (0 name, 1 comment; -1 for none). */
	private int[] fieldMapping;
	/** Only the selected features of the source layer. */
	private boolean flagSelectedFeatures;
	/** 1 tracks, 2 waypoints, 3 tracks and waypoints, 4 routes. */
	private int mode;
	/** Wizard being executed. */
	private SimpleWizard owner;

	/**
	 * @param gps Gps to act upon.
	 * @param sourceLayer Layer from which the data will be read.
	 * @param mapContext Map context (not used).
	 * @param owner Wizard being executed.
	 */
	public GPSUploadWizardFinishAction(GPSDriver gps, FLyrVect sourceLayer, MapContext mapContext, SimpleWizard owner) {
		super(owner.getWizardComponents());
		this.gps = gps;
		this.sourceLayer = sourceLayer;
		this.owner = owner;
	}

	/**
	 * Queues the upload and closes the wizard; the wizard stays open when the layer cannot be read
	 * or has nothing of the chosen kind.
	 */
	public void performAction() {
		// The last wizard panel must be an UploadData3.
		int lastPanel = owner.getWizardComponents().getWizardPanelList().size() - 1;
		UploadData3 wizard = (UploadData3) owner.getWizardComponents().getWizardPanel(lastPanel);
		GPSAbstractUploader writer = new GPSAbstractUploader(sourceLayer, wizard.getCT(), fieldMapping, flagSelectedFeatures);
		int uploaded = 0;
		try {
			switch (mode) {
			case MODE_TRACKS:
				uploaded = writer.uploadTracks(gps, this);
				break;
			case MODE_WAYPOINTS:
				uploaded = writer.uploadWaypoints(gps, this);
				break;
			case MODE_TRACKS_AND_WAYPOINTS:
				uploaded = writer.uploadTracks(gps, this) + writer.uploadWaypoints(gps, this);
				break;
			case MODE_ROUTES:
				uploaded = writer.uploadRoutes(gps, this);
				break;
			default:
				throw new IllegalStateException("Operation not supported: mode " + mode);
			}
		} catch (Exception e) {
			reportError(e);
			return;
		}
		if (uploaded == 0) {
			reportError(new IllegalStateException(PluginServices.getText(this, "nothing_to_upload")));
			return;
		}
		PluginServices.getMDIManager().closeWindow(owner);
	}

	private void reportError(Throwable e) {
		NotificationManager.addError(PluginServices.getText(this, "upload_layer_error") + " \""
				+ sourceLayer.getName() + "\" " + new Date(System.currentTimeMillis()).toString(), e);
	}

	/**
	 * Reports a failed upload task and logs the end of a successful one.
	 */
	public void handleEvent(GPSTaskEvent evt) {
		if ("TASK_FAILED_EVENT".equals(evt.getType())) {
			reportError(evt.getException());
		} else if ("TASK_END_EVENT".equals(evt.getType())) {
			PluginServices.getLogger().info("Upload of \"" + sourceLayer.getName() + "\" ended: " + evt.getTask().getID());
		}
	}

	public String getID() {
		return "GPSUploadWizardFinishAction";
	}

	public void setFieldMapping(int[] fieldMapping) {
		this.fieldMapping = fieldMapping;
	}

	public void setFlagSelectedFeatures(boolean flag) {
		flagSelectedFeatures = flag;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
