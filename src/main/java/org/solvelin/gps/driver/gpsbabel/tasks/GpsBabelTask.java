package org.solvelin.gps.driver.gpsbabel.tasks;

import com.iver.andami.PluginServices;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.solvelin.gps.driver.gpsbabel.taskplanning.AbstractTask;

public abstract class GpsBabelTask extends AbstractTask {
	/**
	 * Path to the bundled gpsbabel executable, resolved from this plugin's directory when each
	 * instance is created. Subclass command arrays use it as their first element.
	 */
	protected String GPSBABEL_BIN = PluginServices.getPluginServices(this).getPluginDirectory().getAbsolutePath() + File.separator + "GPSBabel" + File.separator + "gpsbabel.exe";
	
	/**
	 * Executes a native command. Adds extra logging for both success and 
	 * exception cases. This method writes an informative log message with
	 * the command (label followed by original command arguments) and debug
	 * level, and logs exceptions if any.
	 * 
	 * @param cmd The command to execute
	 * @return A reference to the executed process
	 * @throws IOException If an I/O error occurs while running native command
	 */
	protected Process execGpsBabelCmd(String[] cmd) throws IOException {
		try {
			// The joined string is used only for the debug log. exec receives the array itself, so
			// an argument containing spaces is passed as one argument.
			StringBuffer buffer = new StringBuffer();
			for (int i=0; i<cmd.length ; i++) {
				buffer.append(cmd[i]);
				buffer.append(" ");
			}
			PluginServices.getLogger().debug("Executing native command: " + buffer.toString());
			return Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			PluginServices.getLogger().error("Error executing: " + Arrays.toString(cmd), e);
			throw e;
		}
	}
	
	/**
	 * Parses a Garmin type longitude string value.
	 * 
	 * @param longitude The longitude string value to parse
	 * @return The parsed longitude value
	 */
	public static double parseLon(String longitude) {
        // Expects a hemisphere letter, three degree digits and then decimal minutes. For example,
        // "W00330.5" gives 3 + 30.5/60 = 3.5083, returned as -3.5083. Any first letter other than
        // W gives a positive value.
        double grades = Double.parseDouble(longitude.substring(1, 4));
        double minutes = Double.parseDouble(longitude.substring(4));
        grades = grades + (minutes / 60);

        if (longitude.startsWith("W")) {
            return -grades;
        } else {
            return grades;
        }
    }
	
	/**
     * Parsea un latitud recibida del Garmin.
     */
    public static double parseLat(String latitude) {
        // Uses the same layout with two degree digits: "S4015.0" gives 40 + 15/60 = 40.25,
        // returned as -40.25.
        double grades = Double.parseDouble(latitude.substring(1, 3));
        double minutes = Double.parseDouble(latitude.substring(3));

        grades = grades + (minutes / 60);

        if (latitude.startsWith("S")) {
            return -grades;
        } else {
            return grades;
        }
    }
}
