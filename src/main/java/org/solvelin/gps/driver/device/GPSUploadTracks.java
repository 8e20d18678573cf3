/*
 * Wraps a list of tracks in a GPS task. execute registers the task as a progress listener, sends
 * the tracks through the driver's data processor, unregisters, and then starts periodic position
 * sending with the driver's period. Any exception, including a null processor, is turned into a
 * TASK_FAILED_EVENT with the exception attached, and cancel only fires a
 * TASK_CANCEL_ATTEMPT_EVENT.
 */
package org.solvelin.gps.driver.device;

import java.util.Date;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.solvelin.gps.taskplanning.GPSTask;
import org.solvelin.gps.taskplanning.GPSTaskEvent;

public class GPSUploadTracks extends GPSTask{	

	/**
	 * One of the ids the wizard finish action checks progress action ids against.
	 */
	public final static String GPS_UPLOAD_TRACKS_TASK_ID="settracks"; 

	private List<GPSTrack> tracks=null;
	
	/**
	 * 
	 * @param tracksToUpload Tracks to send to the GPS device.
	 */
	public GPSUploadTracks(List<GPSTrack> tracksToUpload){
		this.tracks=tracksToUpload;
	}
			
	public void cancel(GPSDriver drv) {
		this.fireTaskEvent(new GPSTaskEvent(this, 
				                            "TASK_CANCEL_ATTEMPT_EVENT", 
				                            new Date(), 
				                            null));
	}

	public void execute(GPSDriver drv) {
		try{
			drv.gps_data_processor.addProgressListener(this);
			drv.gps_data_processor.setTracks(tracks);
			drv.gps_data_processor.removeProgressListener(this);
			drv.gps_data_processor.startSendPositionPeriodically(drv.period);

		}catch(Exception e){
			// A failed task no longer listens for progress.
			if (drv.gps_data_processor != null)
				drv.gps_data_processor.removeProgressListener(this);
			this.fireTaskEvent(new GPSTaskEvent(this, 
	                "TASK_FAILED_EVENT", 
	                new Date(), 
	                e));
		}
	}

	public String getID() {
		return GPS_UPLOAD_TRACKS_TASK_ID;
	}

}
