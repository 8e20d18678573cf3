/*
 * Shuts down the driver's hardware. It marks the driver not ready, stops periodic reports and
 * closes the data processor, then closes and clears the device. A GPSException is reported as
 * TASK_FAILED_EVENT; cancel does nothing.
 */
package org.solvelin.gps.driver.device;

import java.util.Date;

import org.dinopolis.gpstool.gpsinput.GPSException;
import org.solvelin.gps.taskplanning.GPSTask;
import org.solvelin.gps.taskplanning.GPSTaskEvent;

public class GPSStop extends GPSTask {

	public static final String GPS_STOP_TASK_ID = "GPS_STOP_TASK";

	
	public void cancel(GPSDriver drv) {
	}

	public void execute(GPSDriver drv) {
		try {
			// Cleared first, so isReady turns false before the hardware is closed, even if closing
			// fails.
			drv.ready = false;
			if (drv.gps_data_processor != null) {
				drv.gps_data_processor.stopSendPositionPeriodically();
				drv.gps_data_processor.close();
			}
			// A failed processor close skips this step and leaves gps_device set; clearing it
			// makes a later stop skip the device close.
			if (drv.gps_device != null) {
				drv.gps_device.close();
				drv.gps_device = null;
			}
		} catch (GPSException e) {
			this.fireTaskEvent(
					new GPSTaskEvent(
							this,
							"TASK_FAILED_EVENT",
							new Date(),
							e));
		}
	}

	public String getID() {
		return GPS_STOP_TASK_ID;
	}

}
