/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import java.io.IOException;

import org.dinopolis.gpstool.gpsinput.nmea.GPSNmeaDataProcessor;
import org.dinopolis.gpstool.gpsinput.nmea.NMEA0183Sentence;

/**
 * Plays recorded NMEA sentences (usually from a file device) as a receiver would send them: one
 * fix a second (a fix starts at each sentence of the type, GGA or RMC, that comes first), and,
 * when the recording ends, again from its start after a second.
 */
public class GPSSimulationDataProcessor extends GPSNmeaDataProcessor {

	private String fixStart;

	protected void processSentence(NMEA0183Sentence s) throws InterruptedException {
		String id = s.getSentenceId();
		if (fixStart == null && ("GGA".equals(id) || "RMC".equals(id)))
			fixStart = id;
		if (id.equals(fixStart))
			Thread.sleep(1000);
		super.processSentence(s);
	}

	protected boolean restartAtEnd() throws IOException, InterruptedException {
		Thread.sleep(1000);
		synchronized (this) {
			if (!isReading())
				return false;
			try {
				gps_device.close();
				gps_device.open();
			} catch (GPSException e) {
				throw new IOException(e.getMessage(), e);
			}
			in = gps_device.getInputStream();
		}
		return true;
	}
}
