package org.solvelin.gps.driver.gpsbabel;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.MapContext;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.gui.simpleWizard.SimpleWizard;

import java.util.ArrayList;

import jwizardcomponent.FinishAction;

import org.cresques.cts.ICoordTrans;
import org.dinopolis.util.ProgressListener;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.device.GPSUploadRoutes;
import org.solvelin.gps.driver.device.GPSUploadTracks;
import org.solvelin.gps.driver.device.GPSUploadWaypoints;
import org.solvelin.gps.driver.gpsbabel.gui.UploadProgressController;
import org.solvelin.gps.driver.gpsbabel.taskplanning.Task;
import org.solvelin.gps.driver.writer.GPSAbstractUploader;
import org.solvelin.gps.gui.wizard.UploadData3;
import org.solvelin.gps.gui.wizard.UploadWizardFinishAction;
import org.solvelin.gui.beans.ProgressDialog;

/**
 * GPSBabel upload wizard finish action.
 */
public class GpsBabelUploadWizardFinishAction extends FinishAction
    implements UploadWizardFinishAction, ProgressListener
{
    /** GPS device that stores the data. */
    private GPSDriver gps;
    /** Source layer. */
    private FLyrVect sourceLayer;
    /** Field mapping scheme. */
    private int[] fieldMapping;
    /** Indicates that data transfer uses only selected features from the source layer. */
    private boolean flagSelectedFeatures;
    /** Indicates that the transfer should add data to the existing data in GPS device. */
    private boolean append;
    /** Data mode transfer. */
    private int mode;
    /** A map context. */
    private MapContext mc;
    /** Wizard being executed. */
    private SimpleWizard owner;
    /** Progress dialog. */
    private ProgressDialog gpsDataTransfer;
    /** Action ids. */
    private ArrayList<String> tasksThatMatters=new ArrayList<String>();
    /** Minimum progress value. */
    private float actionMinProgressValue;
    /** Maximum progress value. */
    private float actionMaxProgressValue;
    /**
     * Replaced from the last wizard panel in performAction, so a value given through setCoordTrans
     * only lasts until then.
     */
    private ICoordTrans gpsCT=null;

    /**
     * Builds a GpsBabelUploadWizardFinishAction object.
     *
     * @param gps Gps to act upon.
     * @param sourceLayer Layer from which the data will be read.
     * @param mapContext Map context.
     * @param owner Wizard being executed.
     */
    public GpsBabelUploadWizardFinishAction(GPSDriver gps,
        FLyrVect sourceLayer, MapContext mapContext, SimpleWizard owner) {
        // The owner must not be null, since its wizard components are needed before any field is
        // set.
        super(owner.getWizardComponents());
        this.gps = gps;
        this.sourceLayer = sourceLayer;
        mc = mapContext;
        this.owner = owner;
        // Only progress events with one of these three task ids drive the progress dialog.
        tasksThatMatters.add(GPSUploadRoutes.GPS_UPLOAD_ROUTES_TASK_ID);
        tasksThatMatters.add(GPSUploadTracks.GPS_UPLOAD_TRACKS_TASK_ID);
        tasksThatMatters.add(GPSUploadWaypoints.GPS_UPLOAD_WAYPOINTS_TASK_ID);
    }

    /**
     * This method transfers the data from solveLin layer to the GPS device.
     */
    public void performAction() {
        // Let's get the information of the panels of this wizard.
        int lastPanel = owner.getWizardComponents().getWizardPanelList()
                             .size() - 1;
        // The last wizard panel must be an UploadData3, or a ClassCastException is thrown.
        UploadData3 wizard = (UploadData3) owner.getWizardComponents()
                                                .getWizardPanel(lastPanel);
        append = wizard.getAddToExisting();
        
        // Overwrites any transformation set earlier through setCoordTrans.
        gpsCT = wizard.getCT();
        
        GPSAbstractUploader writer = null;

        // 1: tracks, 2: waypoints, 3: tracks and waypoints, 4: routes
        switch (mode) {
        // Each upload case hands a task of the shared driver to an UploadProgressController, then
        // queues it and returns without waiting for the transfer.
        case MODE_TRACKS:{
            Task task=GpsBabelDriver.getInstance().uploadTracks(sourceLayer,
            	gpsCT,
                fieldMapping, flagSelectedFeatures);
            new UploadProgressController(task);
            GpsBabelDriver.getInstance().enqueue(task);
        }
        	break;
        case MODE_WAYPOINTS:{
        	Task task=GpsBabelDriver.getInstance().uploadWaypoints(sourceLayer,
                	gpsCT,
                    fieldMapping, flagSelectedFeatures);
                new UploadProgressController(task);
                GpsBabelDriver.getInstance().enqueue(task);
        	break;
        }
        case MODE_TRACKS_AND_WAYPOINTS:{
        	// Throwing here skips closeWindow, so the wizard stays open.
        	throw new Error("Not yet implemented, try upload tracks and waypoints separatelly from points or lines only layers");
        }
        case MODE_ROUTES:{
        	Task task=GpsBabelDriver.getInstance().uploadRoutes(sourceLayer,
                	gpsCT,
                    fieldMapping, flagSelectedFeatures);
                new UploadProgressController(task);
                GpsBabelDriver.getInstance().enqueue(task);
        	break;
        }
        default:
            // Also reached when setMode was never called, because mode starts at 0.
            throw new Error("Operation not supported");
        }

        // The wizard closes as soon as the task is queued, before the transfer has finished.
        PluginServices.getMDIManager().closeWindow(owner);
    }

    /**
     * Sets the field mapping scheme.
     *
     * @param fieldMapping Field mapping scheme.
     */
    public void setFieldMapping(int[] fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    /**
     * Sets the flag that controls the user will or not will only selected features
     * to transfer the data to the GPS device.
     *
     * @param flag
     */
    public void setFlagSelectedFeatures(boolean flag) {
        flagSelectedFeatures = flag;
    }

    /**
     * Sets the flag that controls the user will or not make an append
     * of the data to what exists already in the GPS device.
     *
     * @param flag
     */
    public void setAppend(boolean flag) {
        append = flag;
    }

    /**
     * Sets the mode for the data transfer.
     *
     * @param mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

	/**
	 * Closes the dialog actionStart opened; with overlapping tasks the first end closes it. Resetting
	 * the field to null lets a later start open a new dialog.
	 */
	public void actionEnd(String action_id) {
		if (isATaskThatMatters(action_id) && gpsDataTransfer != null){
        	gpsDataTransfer.setVisible(false);
        	gpsDataTransfer.dispose();
			gpsDataTransfer=null;
        }
	}

	public void actionProgress(String action_id, int current_value) {
		if (isATaskThatMatters(action_id) && gpsDataTransfer != null){
			// The bounds are floats so the ratio is not truncated by integer division. For
			// example, min 0, max 200 and current 50 give 100 * (50/200) = 25.
			int percent=(int) (100*((current_value-actionMinProgressValue)/(actionMaxProgressValue-actionMinProgressValue)));
			gpsDataTransfer.setProgress(percent);
        }
	}

	public void actionStart(String action_id, int min_value, int max_value) {
		// Only one dialog at a time: a start that arrives while a dialog is open keeps the first
		// dialog and its range.
		if ((isATaskThatMatters(action_id))&&(gpsDataTransfer==null)){
			String title;

			this.actionMinProgressValue=min_value;
			this.actionMaxProgressValue=max_value;
			title=PluginServices.getText(this,"transferring_data");
			// The dialog scale is 0 to 100, to match the percentages computed in actionProgress.
			gpsDataTransfer = new ProgressDialog(null,title,PluginServices.getText(this,"please_waint_until_transfer_is_complete"),100);
	    	gpsDataTransfer.setProgress(0);
	    	gpsDataTransfer.getSize();
	    	gpsDataTransfer.setVisible(true);
        }
	}

	/**
	 * Tells whether the given action is one of the upload tasks followed by the progress dialog.
	 *
	 * @param action_id Action identifier.
	 * @return true if the action is an upload task.
	 */
	private boolean isATaskThatMatters(String action_id) {
		// List.contains compares with equals, so ids match by content rather than by identity.
		return tasksThatMatters.contains(action_id);
	}
	
	/**
	 * Any value set here is replaced when performAction reads the last wizard panel.
	 */
	public void setCoordTrans(ICoordTrans ct){
		gpsCT=ct;
	}
	
	public ICoordTrans getCoordTrans(){
		return this.gpsCT;
	}
}
