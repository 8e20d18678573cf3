package org.solvelin.gps.driver.device;

import java.util.Date;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.solvelin.gps.taskplanning.GPSTask;
import org.solvelin.gps.taskplanning.GPSTaskEvent;

/**
 * Task for downloading the tracks from the GPS device.
 */
public class GPSDownloadTracks extends GPSTask {
	/**
	 * ID for the task.
	 */
	public static final String GPS_DOWNLOAD_TRACKS_TASK_ID = "gettracks";

	/**
	 * A List of tracks.
	 */
	private List<GPSTrack> tracks = null;

	/**
	 * Cancelling only fires an event here and does not stop a download that is already running.
	 */
	public void cancel(GPSDriver drv) {
		fireTaskEvent(new GPSTaskEvent(this, "TASK_CANCEL_ATTEMPT_EVENT", new Date(), null));
	}

	public void execute(GPSDriver drv) {
		// Any failure is reported as TASK_FAILED_EVENT carrying the exception. In that case tracks
		// keeps its earlier value.
		try
		{
			// Registered as listener while downloading so progress reaches this task
			drv.gps_data_processor.addProgressListener(this);
			tracks = drv.gps_data_processor.getTracks();
			drv.gps_data_processor.removeProgressListener(this);
		} catch (Exception e)
		{
			// A failed task no longer listens for progress.
			if (drv.gps_data_processor != null)
				drv.gps_data_processor.removeProgressListener(this);
			fireTaskEvent(new GPSTaskEvent(this, "TASK_FAILED_EVENT", new Date(), e));
		}
	}

	/**
	 * Gets the stored tracks.
	 *
	 * @return a List of the downloaded tracks.
	 */
	public List<GPSTrack> getTracks()
	{
		// This stays null until execute has completed without an exception.
		return tracks;
	}

	public String getID() {
		return GPS_DOWNLOAD_TRACKS_TASK_ID;
	}

}
