/*
 * Fetches the device screen image through the started data processor, registering itself for
 * progress only during the call. Any exception, including the NullPointerException when no start
 * has set the processor, is reported as TASK_FAILED_EVENT, and getScreenshot keeps its earlier
 * value, which is null if no fetch has succeeded.
 */
package org.solvelin.gps.driver.device;

import java.awt.image.BufferedImage;
import java.util.Date;

import org.solvelin.gps.taskplanning.GPSTask;
import org.solvelin.gps.taskplanning.GPSTaskEvent;

public class GPSGetScreenshot extends GPSTask {

	public static final String GPS_GET_SCREENSHOT_ID = "getscreenshot";

	private BufferedImage img = null;

	public void cancel(GPSDriver drv) {
		this.fireTaskEvent(
				new GPSTaskEvent(
						this,
						"TASK_CANCEL_ATTEMPT_EVENT",
						new Date(),
						null));
	}

	public void execute(GPSDriver drv) {
		try {
			drv.gps_data_processor.addProgressListener(this);
			img = drv.gps_data_processor.getScreenShot();
			drv.gps_data_processor.removeProgressListener(this);
		} catch (Exception e) {
			// A failed task no longer listens for progress.
			if (drv.gps_data_processor != null)
				drv.gps_data_processor.removeProgressListener(this);
			this.fireTaskEvent(new GPSTaskEvent(
					this,
					"TASK_FAILED_EVENT",
					new Date(),
					e));
		}
	}

	public String getID() {
		return GPS_GET_SCREENSHOT_ID;
	}

	public BufferedImage getScreenshot() {
		return img;
	}

}
