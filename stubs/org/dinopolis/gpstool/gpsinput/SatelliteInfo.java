/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

/**
 * A satellite in view: its id (PRN), elevation and azimuth in degrees, signal to noise ratio in dB
 * (0 when the satellite is not tracked).
 */
public class SatelliteInfo {

	private final int prn;
	private final int elevation;
	private final int azimuth;
	private final int snr;

	public SatelliteInfo(int prn, int elevation, int azimuth, int snr) {
		this.prn = prn;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.snr = snr;
	}

	public int getPRN() {
		return prn;
	}

	public int getElevation() {
		return elevation;
	}

	public int getAzimuth() {
		return azimuth;
	}

	public int getSNR() {
		return snr;
	}
}
